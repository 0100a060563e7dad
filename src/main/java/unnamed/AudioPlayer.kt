package unnamed

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import java.io.File

/**
 * Plays one audio file at a time (chat voice messages).
 */
class AudioPlayer private constructor() {

    private var player: MediaPlayer? = null

    /**
     * Stops what is playing and plays the file at path; onCompletion is called when it ends.
     */
    fun play(context: Context, path: String?, onCompletion: MediaPlayer.OnCompletionListener) {
        stop()
        if (path == null) return
        player = MediaPlayer().apply {
            setDataSource(context, Uri.fromFile(File(path)))
            setOnCompletionListener(onCompletion)
            prepare()
            start()
        }
    }

    fun stop() {
        player?.let {
            if (it.isPlaying) it.stop()
            it.release()
        }
        player = null
    }

    fun release() {
        player?.release()
        player = null
    }

    companion object {
        val instance: AudioPlayer by lazy { AudioPlayer() }
    }
}
