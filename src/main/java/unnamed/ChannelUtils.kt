/*
 * Both getters go through getMetaData, which reads the app's own manifest meta-data; a missing
 * block or key gives null.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager

/**
 * The channels the app was built for, from the meta-data of its manifest.
 */
object ChannelUtils {
    fun getChannel(context: Context): String? = getMetaData(context, "CHANNEL")

    fun getSubChannel(context: Context): String? = getMetaData(context, "SUB_CHANNEL")

    /**
     * Numeric manifest values also give null, as Bundle.getString returns only strings.
     */
    fun getMetaData(context: Context, key: String): String? = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString(key)
}
