/*
 * Checks the launcher screen, AboutActivity, through its views: the version line, back, the
 * agreement and privacy rows, and a device-info panel unlocked by tapping the app name. Each test
 * opens the screen from the manifest's launch intent. The expected toasts fix the tap rule: taps
 * one to four are silent, taps five to eight toast a countdown 3, 2, 1, 0, and the ninth and every
 * later tap fills and shows the panel.
 */
package com.solvotor.shortvideo.greathit.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.solvotor.shortvideo.greathit.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Starts the screen the way the launcher does, from the manifest's launcher intent. */
    private fun launch(): Activity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun latestToast(): String? {
        // Idling first runs anything the taps posted to the main looper, so queued toasts are
        // shown before reading.
        ShadowLooper.idleMainLooper()
        // Each ?. turns a missing toast or view into null instead of failing, which the empty-info
        // test relies on.
        return ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    private fun Activity.tapAppName(times: Int) = repeat(times) { findViewById<View>(R.id.about_app_name).performClick() }

    @Test
    fun opensFromTheLauncherWithTheVersionAndBackCloses() {
        val activity = launch()
        // Reading versionName from the package manager keeps the test in step with whatever the
        // build sets.
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName

        assertTrue(activity is AboutActivity)
        assertEquals("Version $versionName", activity.findViewById<TextView>(R.id.about_app_version).text.toString())
        activity.findViewById<View>(R.id.about_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun agreementAndPrivacyRowsOpenTheirPages() {
        val activity = launch()

        activity.findViewById<View>(R.id.about_proto).performClick()
        // nextStartedActivity removes and returns the oldest recorded start, so the two reads
        // follow tap order.
        val agreement = shadowOf(activity).nextStartedActivity
        activity.findViewById<View>(R.id.about_privacy).performClick()
        val policy = shadowOf(activity).nextStartedActivity

        assertEquals(Intent.ACTION_VIEW, agreement.action)
        assertTrue(agreement.dataString!!.contains("agreement"))
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertTrue(policy.dataString!!.contains("policy"))
    }

    @Test
    fun appNameTapsToastNothingBeforeTheFifth() {
        val activity = launch()

        activity.tapAppName(4)

        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.app_info).visibility)
    }

    @Test
    fun appNameTapsCountDownThenEveryLaterTapShowsTheDeviceInfo() {
        // Sets the id DeviceUtils reads, so the panel's device part is known.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val activity = launch()
        val info = activity.findViewById<TextView>(R.id.app_info)
        activity.tapAppName(4)

        // Taps five to eight each toast the number of taps left; even after the 0 toast the panel
        // is still hidden.
        for (left in 3 downTo 0) {
            activity.tapAppName(1)
            assertEquals("还有${left}展示设备信息", latestToast())
        }
        assertEquals(View.GONE, info.visibility)
        activity.tapAppName(1)

        assertEquals(View.VISIBLE, info.visibility)
        // The expected text fixes the format: the channel part official===main, the activity
        // channel, the device id set above and the version name ModuleService's scene-ad service
        // returns, each followed by a space.
        assertEquals("渠道：official===main 活动渠道：none 设备:a1b2c3d4 sdk版本:stand-in ", info.text.toString())
        // Clearing the text and tapping a tenth time shows that every later tap fills the panel
        // again.
        info.text = ""
        activity.tapAppName(1)
        assertTrue(info.text.isNotEmpty())
    }

    @Test
    fun tapOnTheShownInfoCopiesItsText() {
        val activity = launch()
        val info = activity.findViewById<TextView>(R.id.app_info)
        // Nine taps are the fewest that show the panel, so it has text to copy.
        activity.tapAppName(9)

        info.performClick()

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(info.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", latestToast())
    }

    @Test
    fun tapOnEmptyInfoCopiesAndToastsNothing() {
        val activity = launch()

        // performClick runs the listener even on the hidden, empty panel, so this checks that
        // empty text is neither copied nor confirmed.
        activity.findViewById<View>(R.id.app_info).performClick()

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertFalse(clipboard.hasPrimaryClip())
        assertNull(latestToast())
    }
}
