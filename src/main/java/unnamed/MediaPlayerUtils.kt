/*
 * One shared MediaPlayer: play releases any earlier player before making a new one, stop halts it
 * but keeps it, and release frees it and clears the field, so a later stop does nothing.
 */
package unnamed

import android.media.MediaPlayer

/**
 * Plays one sound at a time.
 */
object MediaPlayerUtils {
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Plays the url from its start, preparing it in the background when [async] is set;
     * [onComplete] runs when playback ends.
     */
    fun play(url: String?, onComplete: () -> Unit, async: Boolean) {
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        player.setDataSource(url)
        player.setOnCompletionListener { onComplete() }
        if (async) {
            player.setOnPreparedListener { it.start() }
            player.prepareAsync()
        } else {
            // prepare blocks the calling thread until the source is ready.
            player.prepare()
            player.start()
        }
    }

    fun stop() {
        mediaPlayer?.run { if (isPlaying) stop() }
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
