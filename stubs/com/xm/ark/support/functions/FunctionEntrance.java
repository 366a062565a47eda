// Stand-in for the app's ad SDK, which no registry serves and which is not rebuilt here:
// it opens the agreement and policy pages in a viewer of the device.
package com.xm.ark.support.functions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class FunctionEntrance {
    private FunctionEntrance() {
    }

    public static void launchAgreementPage(Context context) {
        launchPage(context, "https://example.com/agreement.html");
    }

    public static void launchPolicyPage(Context context) {
        launchPage(context, "https://example.com/policy.html");
    }

    private static void launchPage(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
