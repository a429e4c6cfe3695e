// Stand-in for a device's H.264 and AAC encoders, which Robolectric lacks: Robolectric's codec
// with a device's input surface (that a virtual display draws into), input buffers as large as
// the format's KEY_MAX_INPUT_SIZE, csd-0/csd-1 in the output format and Annex B output.
package flutter.screenrecord.device

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

@Implements(MediaCodec::class)
class ShadowDeviceCodec : ShadowMediaCodec() {

    @RealObject
    private lateinit var codec: MediaCodec

    @Implementation
    fun createInputSurface(): Surface = Surface(SurfaceTexture(false)).also { surfaceOwners[it] = codec }

    @Implementation
    override fun native_start() {
        val size = inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0)
        val buffers = ReflectionHelpers.getField<Array<ByteBuffer>>(this, "inputBuffers")
        if (size > buffers[0].capacity()) buffers.indices.forEach { buffers[it] = ByteBuffer.allocateDirect(size) }
        super.native_start()
        running.add(codec)
    }

    @Implementation
    protected fun native_release() {
        // Only drops the codec from running and frees nothing, where MediaCodec.release frees the
        // codec.
        running.remove(codec)
    }

    /** H.264: the screen's frames become NAL units behind a start code, an IDR frame every I-frame interval */
    class Avc : CodecConfig.Codec {
        private var frames = 0
        private var idrInterval = 1

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            idrInterval = maxOf(1, format.getInteger(MediaFormat.KEY_FRAME_RATE, 1) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1))
            format.setByteBuffer("csd-0", ByteBuffer.wrap(START_CODE + byteArrayOf(0x67, 0x42, 0xc0.toByte(), 0x1f, 0xda.toByte(), 0x01)))
            format.setByteBuffer("csd-1", ByteBuffer.wrap(START_CODE + byteArrayOf(0x68, 0xce.toByte(), 0x3c, 0x80.toByte())))
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            // Copies the input behind a start code and a NAL header byte, where a real H.264
            // encoder compresses the frame.
            output.put(START_CODE).put(if (frames++ % idrInterval == 0) IDR else NON_IDR).put(input)
        }
    }

    /** AAC: each block of samples becomes an access unit of what the output buffer holds of it */
    class Aac : CodecConfig.Codec {
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            val rateIndex = RATES.indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
            val config = (2 shl 11) or (rateIndex shl 7) or (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) shl 3)
            format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf((config shr 8).toByte(), config.toByte())))
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            // Copies raw PCM bytes, cut to the output buffer's size, where a real AAC encoder
            // compresses them.
            while (input.hasRemaining() && output.hasRemaining()) output.put(input.get())
        }
    }

    companion object {
        val START_CODE = byteArrayOf(0, 0, 0, 1)
        const val IDR: Byte = 0x65
        const val NON_IDR: Byte = 0x41
        private val RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)

        /** the encoder whose input surface this is */
        val surfaceOwners = ConcurrentHashMap<Surface, MediaCodec>()

        /** the encoders that are started and not yet released, of which a device has only a few */
        val running: MutableSet<MediaCodec> = ConcurrentHashMap.newKeySet()

        fun install() {
            running.clear()
            addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(64 * 1024, 64 * 1024, Avc()))
            addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, CodecConfig(4096, 1024, Aac()))
        }
    }
}
