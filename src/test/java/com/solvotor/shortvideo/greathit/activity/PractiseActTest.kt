/*
 * Drives PractiseAct with a two-song list and checks what it shows, what it plays and what it
 * stores. ShadowMediaPlayer simulates playback: setUp registers each song URL and records every
 * player created, so players[n] is the n-th player of the test and its state shows start (STARTED)
 * and release (END). Learned state is kept per song under key_is_learn_song plus its id, and the
 * number of songs learned under key_greathit_practise_answer_num, both through PreferenceUtils.
 */
package com.solvotor.shortvideo.greathit.activity

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.obraren.tool.utils.PreferenceUtils
import com.solvotor.shortvideo.greathit.R
import com.solvotor.shortvideo.greathit.VideoBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PractiseActTest {
    private val songs = arrayListOf(
        VideoBean(11, "Song one", "first lyrics", "https://songs.test/one.mp3"),
        VideoBean(12, "Song two", "second lyrics", "https://songs.test/two.mp3")
    )
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        // utilcodex keeps its preferences object for the whole process, across tests
        SPUtils.getInstance().clear(true)
        // MediaInfo(1000, 0) gives each URL a 1000 ms length and no preparation delay, which the
        // end-of-playback test relies on.
        songs.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.sourceUrl), ShadowMediaPlayer.MediaInfo(1000, 0)) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /** Opens the screen as the song list does, with the list and the position as extras. */
    private fun open(position: Int): ActivityController<PractiseAct> {
        val intent = Intent(RuntimeEnvironment.getApplication(), PractiseAct::class.java)
            .putExtra("bean", songs)
            .putExtra("position", position)
        // setup runs the lifecycle through resume and visible, so views are ready; the controller
        // is returned so a test can drive later steps.
        return Robolectric.buildActivity(PractiseAct::class.java, intent).setup()
    }

    private fun PractiseAct.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PractiseAct.tap(id: Int) {
        findViewById<View>(id).performClick()
        // Idling lets anything the click posted to the main looper run before the test asserts on
        // it.
        ShadowLooper.idleMainLooper()
    }

    /**
     * createdFromResId is the resource the drawable was loaded from, so it compares with R.mipmap
     * ids.
     */
    private fun PractiseAct.playImage() = shadowOf(findViewById<ImageView>(R.id.play_button).drawable).createdFromResId

    /**
     * The cast and !! fail unless the background is a GradientDrawable with a set color.
     */
    private fun PractiseAct.learnedColor() = (findViewById<TextView>(R.id.learned_button).background as GradientDrawable).color!!.defaultColor

    @Test
    fun opensAtThePositionWithItsSongAndLearnedState() {
        // fresh shows song two, whose flag is never set; learned shows song one after its flag is
        // written, so each screen reads its own song's key.
        val fresh = open(1).get()
        PreferenceUtils.putBoolean("key_is_learn_song" + songs[0].id, true)
        val learned = open(0).get()

        assertEquals("Song two", fresh.text(R.id.title_text))
        assertEquals("second lyrics", fresh.text(R.id.song_text))
        assertTrue(fresh.findViewById<TextView>(R.id.song_text).movementMethod is ScrollingMovementMethod)
        assertEquals("已学会", fresh.text(R.id.learned_button))
        assertEquals(0xFFB284FC.toInt(), fresh.learnedColor())
        assertEquals("Song one", learned.text(R.id.title_text))
        assertEquals("已完成", learned.text(R.id.learned_button))
        assertEquals(0xFFE7D8FF.toInt(), learned.learnedColor())
    }

    @Test
    fun playStartsTheSongAndASecondTapStopsIt() {
        val activity = open(0).get()

        activity.tap(R.id.play_button)
        assertEquals(DataSource.toDataSource(songs[0].sourceUrl), players[0].dataSource)
        assertEquals(State.STARTED, players[0].state)
        assertEquals(R.mipmap.img_cd_play, activity.playImage())

        activity.tap(R.id.play_button)
        // END rather than STOPPED shows the second tap releases the player, not only stops it.
        assertEquals(State.END, players[0].state)
        assertEquals(R.mipmap.img_cd_pause, activity.playImage())
    }

    @Test
    fun theEndOfPlaybackShowsPauseAndTheNextTapPlaysAnew() {
        val activity = open(0).get()
        activity.tap(R.id.play_button)

        // Advancing the clock by the registered 1000 ms lets the player complete; END then means
        // completion also released it.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)

        assertEquals(State.END, players[0].state)
        assertEquals(R.mipmap.img_cd_pause, activity.playImage())
        activity.tap(R.id.play_button)
        // A second player shows the next tap plays on a new player rather than restarting the old
        // one.
        assertEquals(2, players.size)
        assertEquals(State.STARTED, players[1].state)
        assertEquals(R.mipmap.img_cd_play, activity.playImage())
    }

    @Test
    fun nextStopsPlaybackAndShowsTheNextSong() {
        // Only song two is marked, so its label after next must differ from the first song's.
        PreferenceUtils.putBoolean("key_is_learn_song" + songs[1].id, true)
        val activity = open(0).get()
        activity.tap(R.id.play_button)

        activity.tap(R.id.next_button)

        assertEquals(State.END, players[0].state)
        assertEquals(R.mipmap.img_cd_pause, activity.playImage())
        assertEquals("Song two", activity.text(R.id.title_text))
        assertEquals("second lyrics", activity.text(R.id.song_text))
        assertEquals("已完成", activity.text(R.id.learned_button))
        activity.tap(R.id.play_button)
        // The new play uses song two's URL, so the shown and the played song advance together.
        assertEquals(DataSource.toDataSource(songs[1].sourceUrl), players[1].dataSource)
    }

    @Test
    fun nextOnTheLastSongOnlyToasts() {
        val activity = open(1).get()
        activity.tap(R.id.play_button)

        activity.tap(R.id.next_button)

        assertEquals("当前已是最大练习题数", ShadowToast.getTextOfLatestToast())
        assertEquals("Song two", activity.text(R.id.title_text))
        // players[0] still STARTED shows that next on the last song leaves playback alone.
        assertEquals(State.STARTED, players[0].state)
    }

    @Test
    fun learnedMarksTheSongCountsItAndCloses() {
        // Seeding the count at 4 makes the expected 5 a single increment, not a fixed value.
        PreferenceUtils.putInt("key_greathit_practise_answer_num", 4)
        val activity = open(1).get()

        activity.tap(R.id.learned_button)

        assertTrue(PreferenceUtils.getBoolean("key_is_learn_song" + songs[1].id, false))
        assertFalse(PreferenceUtils.getBoolean("key_is_learn_song" + songs[0].id, false))
        assertEquals(5, PreferenceUtils.getInt("key_greathit_practise_answer_num", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun learnedOnALearnedSongToastsAndCountsNothing() {
        PreferenceUtils.putBoolean("key_is_learn_song" + songs[0].id, true)
        val activity = open(0).get()

        activity.tap(R.id.learned_button)

        assertEquals("您已学会该歌曲", ShadowToast.getTextOfLatestToast())
        // The count was never seeded, so 0 means no increment.
        assertEquals(0, PreferenceUtils.getInt("key_greathit_practise_answer_num", 0))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backClosesAndLeavingReleasesThePlayer() {
        val controller = open(0)
        val activity = controller.get()
        activity.tap(R.id.play_button)

        activity.tap(R.id.back_button)
        assertTrue(activity.isFinishing)
        // finish only marks the activity; the player keeps playing until the lifecycle is driven
        // on.
        assertSame(State.STARTED, players[0].state)
        // Any of these three steps may be the one that releases; the test only fixes that the
        // player is released by destroy.
        controller.pause().stop().destroy()

        assertEquals(State.END, players[0].state)
    }
}
