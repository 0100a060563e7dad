/*
 * Push-to-talk button: touch events drive a MediaRecorder that writes AMR-NB to a new file in
 * cacheDir. ACTION_DOWN sets recorder, file and startTime. ACTION_UP or ACTION_CANCEL stops the
 * recorder, and only a release inside the bounds after at least one whole second reaches the
 * listener; any other recording is deleted.
 */
package com.rc.ksb.ui.im.widget

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatButton
import java.io.File

/**
 * Hold to talk: recording runs while the button is pressed (needs RECORD_AUDIO). Releasing it
 * hands the file and its length in seconds to the listener; a slide off the button or a press
 * shorter than a second throws the recording away.
 */
class RecordButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatButton(context, attrs) {

    interface OnFinishedRecordListener {
        fun onFinishedRecord(audioPath: String, recordTime: Int)
    }

    private var listener: OnFinishedRecordListener? = null
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startTime = 0L

    init {
        text = IDLE_TEXT
    }

    fun setOnFinishedRecordListener(listener: OnFinishedRecordListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> startRecording()
            MotionEvent.ACTION_UP -> {
                // The bounds are in the view's own coordinates, so a finger that lifts outside the
                // button discards the recording.
                val inside = event.x in 0f..width.toFloat() && event.y in 0f..height.toFloat()
                stopRecording(inside)
            }
            MotionEvent.ACTION_CANCEL -> stopRecording(false)
        }
        // Consumes every event, so the button goes on getting UP and CANCEL after DOWN.
        return true
    }

    private fun startRecording() {
        val output = File(context.cacheDir, "voice_" + System.currentTimeMillis() + ".amr")
        try {
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setOutputFile(output.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            recorder?.release()
            recorder = null
            // Returns before file and startTime are set, and with recorder null the matching UP
            // finds nothing to stop.
            return
        }
        file = output
        startTime = SystemClock.elapsedRealtime()
        text = RECORDING_TEXT
    }

    private fun stopRecording(send: Boolean) {
        // With no recorder, nothing is recording, so the touch changes nothing.
        val current = recorder ?: return
        text = IDLE_TEXT
        try {
            // MediaRecorder.stop() throws when no valid audio was captured, for example after a
            // very short press; the recorder is released either way.
            current.stop()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        current.release()
        recorder = null
        // Counts whole seconds, rounded down: a 1.9 s press counts as 1 and is sent, while 0.9 s
        // counts as 0 and is deleted.
        val seconds = ((SystemClock.elapsedRealtime() - startTime) / 1000).toInt()
        val output = file ?: return
        if (send && seconds >= 1) {
            listener?.onFinishedRecord(output.absolutePath, seconds)
        } else {
            output.delete()
        }
    }

    companion object {
        private const val IDLE_TEXT = "按住 说话"
        private const val RECORDING_TEXT = "松开 结束"
    }
}
