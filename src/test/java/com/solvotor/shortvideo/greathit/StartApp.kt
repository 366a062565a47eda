/*
 * Runs each screen through Robolectric's full setup, then show walks its content view and prints
 * one line per visible text or named image, so the output is a rough text picture of the screen.
 * The launcher screen is taken from the manifest's launch intent, and the practise screen is
 * opened with the bean and position extras.
 */
package com.solvotor.shortvideo.greathit

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solvotor.shortvideo.greathit.activity.PractiseAct
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess

/**
 * Starts the app in its host, Robolectric: the launcher screen, then the practise screen with a
 * short song list as the song list passes it, and prints what each screen shows.
 * Run it with `mvn -q test -Dtest=StartApp`; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // A device gives the app its own process id; utilcodex reads the process name by it
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        val context = RuntimeEnvironment.getApplication()
        // The !! stops the run if the manifest declares no launcher activity.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherScreen = Class.forName(launcher.component!!.className) as Class<Activity>
        show(Robolectric.buildActivity(launcherScreen, launcher).setup().get())

        val songs = arrayListOf(
            VideoBean(1, "小星星", "一闪一闪亮晶晶\n满天都是小星星", "https://songs.test/little-star.mp3"),
            VideoBean(2, "两只老虎", "两只老虎 两只老虎\n跑得快 跑得快", "https://songs.test/two-tigers.mp3")
        )
        val practise = Intent(context, PractiseAct::class.java).putExtra("bean", songs).putExtra("position", 0)
        show(Robolectric.buildActivity(PractiseAct::class.java, practise).setup().get())
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        print(activity.window.decorView.findViewById(android.R.id.content))
    }

    private fun print(view: View) {
        // A hidden view ends the walk for its whole subtree, so children of a GONE group never
        // print.
        if (view.visibility != View.VISIBLE) return
        // Views with no id get no name: their text prints under the label text and their images
        // are skipped.
        val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else null
        when {
            // Newlines become slashes so each view stays on one line; an empty TextView matches no
            // branch and prints nothing.
            view is TextView && view.text.isNotEmpty() -> println("${name ?: "text"}: ${view.text.toString().replace("\n", " / ")}")
            view is ImageView && name != null -> println("$name: [image]")
            view is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it)) }
        }
    }
}
