// Stand-in for the device's microphone, which Robolectric lacks: a 440 Hz tone as 16-bit PCM,
// given at the pace at which a real microphone records it.
package flutter.screenrecord.device

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

class Microphone(private val record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {

    private var samples = 0L
    private var startNanos = 0L

    /**
     * isBlocking is ignored, and every read sleeps until its samples are due, where AudioRecord's
     * non-blocking read returns at once with what it has.
     */
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        if (startNanos == 0L) startNanos = System.nanoTime()
        val channels = record.channelCount
        for (i in 0 until sizeInBytes / 2) {
            val sample = (8000 * sin(2 * Math.PI * 440 * (samples + i / channels) / record.sampleRate)).toInt()
            audioData[offsetInBytes + 2 * i] = sample.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
        }
        samples += sizeInBytes / 2 / channels
        val dueNanos = startNanos + samples * 1_000_000_000L / record.sampleRate
        Thread.sleep(maxOf(0L, (dueNanos - System.nanoTime()) / 1_000_000))
        return sizeInBytes
    }

    companion object {
        fun install() = ShadowAudioRecord.setSourceProvider { Microphone(it) }
    }
}
