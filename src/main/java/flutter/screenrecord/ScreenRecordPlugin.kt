/*
 * Captures the device screen, and with the "MIC" source the microphone, through MediaProjection,
 * and encodes it to H.264 and AAC with MediaCodec. It either writes the samples to an MP4 file
 * through MediaMuxer or wraps them in FLV tags streamed over a single HTTP connection. Flutter
 * calls on the "flutter_screen_recording" channel pick the path: a recording creates muxer first,
 * while a broadcast starts HttpThread, which starts capture once a client connects.
 * VideoRecordThread and AudioEncodeThread each drain one encoder and route every output buffer by
 * whether muxer is null; AudioReadThread feeds microphone PCM into the audio encoder only after
 * the first video frame has gone out. The encoder threads share the socket, the header flag, the
 * previous tag size, the time base and the muxer, always under writeLock, and the virtual display
 * appears only once onActivityResult delivers the projection.
 */
package flutter.screenrecord

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.WindowManager

import androidx.core.app.ActivityCompat

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.PluginRegistry.Registrar

import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore

/**
 * One instance is both the channel handler and the activity result listener, so the projection
 * consent result reaches the same object whose video thread is waiting to render into the encoder.
 */
class ScreenRecordPlugin(private val registrar: Registrar) : MethodCallHandler, PluginRegistry.ActivityResultListener {

        /**
         * Used for both AudioRecord and the AAC encoder format, so the captured PCM and the
         * encoder input agree on rate.
         */
        private var sampleRate = 44100
        /**
         * AAC bit rate in bits per second: 32 * 1024 = 32768.
         */
        private val audioBitrate = 32 * 1024
        /**
         * Minimum AudioRecord buffer reported by the platform; AudioRecord is given ten times this
         * and each PCM read asks for exactly this many bytes.
         */
        private var audioBufferSize = 0
        /**
         * Set by whichever of sendVideoConfig or sendAudioConfig runs first, so the 9-byte FLV
         * file header is written once per broadcast; releaseVideo clears it for the next one.
         */
        private var headerSent = false
        /**
         * Becomes true after the first encoded video frame is sent or written; AudioReadThread
         * polls it so audio never starts ahead of video.
         */
        private var recordReady  = false
        /**
         * The one HTTP client connection that all FLV tags are written to; HttpThread sets it only
         * after the response header has gone out.
         */
        private var socket:Socket? = null
        private var pipedInput = PipedInputStream(1024*1024)

        init {
            PipedOutputStream(pipedInput)
        }

        /**
         * Taken from the default display's metrics in startCapture and handed to
         * createVirtualDisplay.
         */
        private var densityDpi = 0
        /**
         * Looked up in startCapture; requestPermission and onActivityResult both use it, so
         * capture must have started before either of them runs.
         */
        private var projectionManager: MediaProjectionManager? = null
        /**
         * Null until the user grants capture in onActivityResult, and nulled again by every stop
         * path.
         */
        private var mediaProjection: MediaProjection? = null
        private var projectionCallback: ProjectionCallback? = null
        private var virtualDisplay: VirtualDisplay? = null
        /**
         * Created by the video encoder; the virtual display renders into it, so the encoder must
         * be configured before createVirtualDisplay has anything to draw into.
         */
        private var inputSurface: Surface? = null
        private var videoEncoder: MediaCodec? = null
        /**
         * Non-null only while an MP4 recording runs; the encoder threads test it for every output
         * buffer to choose between muxing and FLV streaming.
         */
        private var muxer: MediaMuxer? = null
        private var audioEncoder:MediaCodec? = null
        private var audioRecord:AudioRecord? = null
        /**
         * Loop flag of VideoRecordThread; once releaseVideo clears it the thread finishes its
         * current buffer and releases the encoder itself.
         */
        private var videoRunning = false
        /**
         * Loop flag shared by AudioEncodeThread and AudioReadThread; either thread's stopRecording
         * clears it for both.
         */
        private var audioRunning = false
        lateinit var videoThread: VideoRecordThread
        lateinit var audioEncodeThread: AudioEncodeThread
        lateinit var httpThread: HttpThread
        lateinit var audioReadThread: AudioReadThread
        /**
         * Only the value "MIC" turns audio on; it also picks the FLV header flags and how many
         * muxer tracks addTrack waits for before starting.
         */
        private var audioSource  = "MIC"

        /**
         * Encoder and virtual display size; StartBroadCast may override both, and the video bit
         * rate is derived from them.
         */
        private var displayWidth = 1280
        private var displayHeight = 720

        /**
         * MP4 files are created in the public DCIM directory as savePath + fileName + ".mp4".
         */
        private var savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + File.separator
        private var fileName = ""

        /**
         * Tags the screen capture intent so onActivityResult can tell its own result from others.
         */
        private val requestCode = 333
        /**
         * Nullable but only ever set to true or false; StartBroadCast refuses whenever it is not
         * false.
         */
        private var broadcasting: Boolean? = false
        private val tag = "Screen Record Codec"
        /**
         * Reused for every buffer VideoRecordThread dequeues; no other thread touches it.
         */
        private val mBufferInfo = MediaCodec.BufferInfo()
        /**
         * Reused for every buffer AudioEncodeThread dequeues.
         */
        private val audioBufferInfo = MediaCodec.BufferInfo()
        /**
         * Presentation time in milliseconds of the first encoded output, shared by both encoder
         * threads; FLV timestamps are relative to it and -1 means not yet set.
         */
        private var startTimeMs = -1L
        // the recording's tracks in the muxer; it is started once the tracks that it waits for are in
        private var videoTrack = -1
        private var audioTrack = -1
        /**
         * Guards writeSample, because MediaMuxer accepts samples only after start, and start waits
         * until every expected track is added.
         */
        private var muxerStarted = false

        /**
         * Binary semaphore that serialises the two encoder threads around the socket, headerSent,
         * previousTagSize and the muxer; tags must reach the socket in the same order in which
         * previousTagSize was updated, or the stream's back pointers go wrong.
         */
        private val writeLock = Semaphore(1)
        // size of the previously written tag, sent in front of the next one
        private var previousTagSize = 0

        companion object {
            @JvmStatic
            fun registerWith(registrar: Registrar) {
                print("#############register .....\n")
                val channel = MethodChannel(registrar.messenger(), "flutter_screen_recording")
                val plugin = ScreenRecordPlugin(registrar)
                channel.setMethodCallHandler(plugin)
                // Adding this for onActivityResult
                registrar.addActivityResultListener(plugin);
            }
        }

        private fun requestPermission() {
            // The intent opens the system screen capture consent dialog; the answer arrives later
            // in onActivityResult carrying requestCode.
            val permissionIntent = this.projectionManager?.createScreenCaptureIntent()
            print("request perm\n")
            // Throws when projectionManager is still null, which is why startCapture looks it up
            // before starting the video thread that calls this.
            ActivityCompat.startActivityForResult(registrar.activity(), permissionIntent!!, requestCode, null)
        }

        /**
         * Walks MediaCodecList in index order and returns the first encoder whose supported types
         * contain mime exactly, or null when there is none.
         */
        private fun findEncoderInfo(mime : String): MediaCodecInfo? {
            val numCodecs = MediaCodecList.getCodecCount()
            for (i in 0 until numCodecs) {
                val codecInfo = MediaCodecList.getCodecInfoAt(i)


                // Decoders supporting the same type are passed over, only an encoder is wanted.
                if (!codecInfo.isEncoder) {
                    continue
                }

                codecInfo.supportedTypes.forEach { type ->
                    if (type == mime) {
                        print("mach avc")
                        print(codecInfo.name)
                        return codecInfo
                    }
                }
            }
            return null
        }


        /**
         * Sizes and creates a mono 16-bit PCM AudioRecord on the microphone, then starts
         * AudioReadThread to move its samples into the encoder. It runs on AudioEncodeThread after
         * configureAudioEncoder, because the read thread queues into audioEncoder as soon as
         * recording is ready.
         */
        fun initAudioRecord() {
            try {
                audioBufferSize = AudioRecord.getMinBufferSize(
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                )
                // The record buffer holds ten minimum-size chunks while each read takes one,
                // leaving room when reads fall behind the capture.
                audioRecord = AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        audioBufferSize * 10
                )
                print("Audio mBuffer Size $audioBufferSize\n")
            } catch (e: Exception) {
                Log.e(tag, "init AudioRecord exception: ${e.localizedMessage}")
            }

            // A failed construction only logs; AudioReadThread then finds the null or
            // uninitialised record and returns without reading anything.
            if (audioRecord == null || audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(tag, "cannot init AudioRecord")
            }

            // start the thread that feeds the audio encoder
            audioReadThread = AudioReadThread()
            audioReadThread.start()
        }


        /**
         * @param value ready
         */
        fun setRecordReady(value: Boolean) {
            recordReady = value
        }

        fun isRecordReady() = recordReady

        //Get Input Stream
        fun getPipedInput() = pipedInput

        /**
         * write to dst with offset two bytes Value
         * @param dst
         * @param offset
         * @param value
         */
        fun writeShort(dst: ByteArray, offset: Int, value: Int) {
            // Big-endian, low 16 bits only: value 0x1234 puts 0x12 at offset and 0x34 at offset +
            // 1.
            dst[offset] = (value shr 8 and 0xff).toByte()
            dst[offset + 1] = (value and 0xff).toByte()
        }

        /**
         * merge the sps&pps to flv specific format sps&pps
         * @param mediaFormat
         * @return
         */
        fun buildAvcDecoderConfig(mediaFormat: MediaFormat): ByteArray {
            // skip the 4 byte start codes
            var spsBuffer = mediaFormat.getByteBuffer("csd-0")!!
            // csd-0 holds the SPS behind a start code; moving past it leaves remaining() equal to
            // the bare SPS length.
            spsBuffer.position(4)
            var ppsBuffer = mediaFormat.getByteBuffer("csd-1")!!
            ppsBuffer.position(4)
            var spsLength = spsBuffer.remaining()
            var ppsLength = ppsBuffer.remaining()
            // Layout is 6 header bytes, a 2-byte SPS length, the SPS, one PPS count byte, a 2-byte
            // PPS length and the PPS, so the size is 8 + sps + 3 + pps. A 20-byte SPS and 4-byte
            // PPS give 35 bytes, ppsOffset 28 and the PPS at 31 to 34.
            var avcc = ByteArray(spsLength + 11 + ppsLength)
            // The SPS is copied first so that bytes 9 to 11 can be read back below; byte 8 is the
            // SPS NAL header.
            spsBuffer.get(avcc, 8, spsLength)
            val ppsOffset = spsLength + 8
            ppsBuffer.get(avcc, ppsOffset + 3, ppsLength)
            // AVCDecoderConfigurationRecord
            // 0: version(0x01)
            avcc[0] = 1
            // 1-3: profile, compatibility and level taken from the sps
            avcc[1] = avcc[9]
            avcc[2] = avcc[10]
            avcc[3] = avcc[11]
            // 4: lengthSizeMinusOne
            avcc[4] = 0xff.toByte()
            // 5: number of sps
            avcc[5] = 0xe1.toByte()
            // The SPS length goes big-endian into bytes 6 and 7, right in front of the SPS at byte
            // 8.
            writeShort(avcc, 6, spsLength)
            // number of pps
            avcc[ppsOffset] = 1
            // ppsOffset + 1 and + 2 take the PPS length; the copy above already placed the PPS at
            // ppsOffset + 3.
            writeShort(avcc, ppsOffset + 1, ppsLength)
            return avcc
        }

        /**
         * send the flv header (once) and the h264 sps&pps config
         * @param time
         * @param mediaFormat
         */
        private fun sendVideoConfig(time : Long , mediaFormat: MediaFormat) {
            // Stays zeroed and unused unless this call turns out to be the one that writes the
            // stream header.
            val flvHeader = ByteArray(FLV_HEADER_LEN)
            //config media
            var configBuffer = buildAvcDecoderConfig(mediaFormat)
            // Tag body is the 5-byte video prefix with AVCPacketType 0 followed by the decoder
            // record; with sendConfig true no NALU length is written, so the record follows the
            // prefix directly.
            var body = ByteArray(VIDEO_PREFIX_LEN + configBuffer.size)
            // payload
            writeVideoTagHeader(body, 0, true, true, configBuffer.size)
            System.arraycopy(configBuffer, 0, body, VIDEO_PREFIX_LEN, configBuffer.size)

            // Held from the headerSent check until the socket write, so a concurrent
            // sendAudioConfig cannot also emit the file header and the tag order matches the
            // PreviousTagSize fields.
            writeLock.acquire()
            var sendHeader = false


            if (!headerSent) {
                headerSent = true
                sendHeader = true
                flvHeader[0] = 'F'.toByte()
                flvHeader[1] = 'L'.toByte()
                flvHeader[2] = 'V'.toByte()
                flvHeader[3] = 0x01
                // Under the FLV header flags, 0x05 announces audio and video and 0x01 video only,
                // matching whether the audio threads run.
                flvHeader[4] = if (audioSource == "MIC" ) 0x05 else 0x01
                flvHeader[5] = 0x00
                flvHeader[6] = 0x00
                flvHeader[7] = 0x00
                // Header length field, equal to FLV_HEADER_LEN, telling the reader where the first
                // PreviousTagSize starts.
                flvHeader[8] = 0x09
            }

            //size
            var offset = 0
            var packet:ByteArray
            // With the file header the packet is 9 + 15 + body bytes, for a 40-byte body 64 bytes;
            // the tag starts at 9 and its PreviousTagSize field is 0 because releaseVideo reset
            // previousTagSize.
            if (sendHeader) {
                offset = FLV_HEADER_LEN+body.size+TAG_HEADER_SIZE
                packet = ByteArray(offset)

                System.arraycopy(flvHeader, 0, packet, 0, FLV_HEADER_LEN)
                offset = FLV_HEADER_LEN
            } else {
                // Without the file header the packet is only the 15-byte prefix plus the body, and
                // the tag starts at 0.
                offset = body.size+TAG_HEADER_SIZE
                packet = ByteArray(offset)
                offset = 0
            }



            // Writes PreviousTagSize and the tag header, then stores this tag's size for the next
            // tag, which is why it runs under the lock.
            writeTagHeader(packet, offset, VIDEO_TAG, body.size, time)

            offset += TAG_HEADER_SIZE
            System.arraycopy(body, 0, packet, offset, body.size)
            // With the socket already closed the packet is dropped while headerSent stays set.
            if( socket?.isClosed == false) {
                try {
                    socket?.getOutputStream()?.write(packet, 0, packet.size)
                }catch (e:IOException){
                    // A write failure ends the whole broadcast: the socket is closed and
                    // stopBroadcastResources stops the server, audio, video and projection from
                    // this encoder thread.
                    socket?.close()
                    stopBroadcastResources()
                    e.printStackTrace()
                }
            }else{
                System.out.print("Tcp Socket is Closed\n")

            }

            // Reached on every path, including after a write failure, so the other encoder thread
            // is not left blocked.
            writeLock.release()
        }

        /**
         * wrap an encoded aac frame in an flv audio tag and send it
         * @param time
         * @param audioBuffer
         */
        private fun sendAudioFrame(time : Long, audioBuffer : ByteBuffer) {
            // The caller has set position and limit to the encoder's output range, so remaining()
            // is the AAC frame length.
            val len = audioBuffer.remaining()
            // One array holds PreviousTagSize, tag header, the 2-byte audio prefix and the frame;
            // a 200-byte frame gives 217 bytes with a DataSize of 202.
            var body= ByteArray(TAG_HEADER_SIZE+AUDIO_PREFIX_LEN+len)

            audioBuffer.get(body, TAG_HEADER_SIZE+AUDIO_PREFIX_LEN, len)

            // AACPacketType 1 marks a raw AAC frame rather than a configuration.
            writeSoundHeader(body, TAG_HEADER_SIZE, false)

            writeLock.acquire()
            // DataSize excludes the 15-byte PreviousTagSize-plus-header prefix at the front of the
            // array.
            writeTagHeader(body, 0, AUDIO_TAG, body.size - TAG_HEADER_SIZE, time)
            if( socket?.isClosed == false) {
                // Unlike the config senders, a closed or disconnected socket here also tears the
                // broadcast down, so the first audio frame after a client drop stops everything.
                if (socket?.isConnected == true) {
                    try {
                        socket?.getOutputStream()?.write(body, 0, body.size)
                    }catch (e:IOException){
                        socket?.close()
                        stopBroadcastResources()
                        e.printStackTrace()

                        print("Failed!!!!!!!! \n ${e}.message\n")

                    }
                }else{
                    System.out.print("Tcp is disconnect\n")
                    stopBroadcastResources()
                }
            }else{
                System.out.print("Tcp Socket Closed\n")
                stopBroadcastResources()

            }
            writeLock.release()
        }

        /**
         * send the flv header (once) and the aac config
         * @param time
         * @param mediaFormat
         */
        private fun sendAudioConfig(time : Long, mediaFormat : MediaFormat) {
            // Only filled in when this call is the first to write the stream header.
            val flvHeader = ByteArray(FLV_HEADER_LEN)
            //config media
            var body = ByteArray(AUDIO_PREFIX_LEN + AAC_BODY_LEN)


            // AACPacketType 0: this tag carries the decoder configuration, which a player needs
            // before any raw frame.
            writeSoundHeader(body, 0, true)


            // Same locking reason as in sendVideoConfig: the header flag and the tag order are
            // shared with the video thread.
            writeLock.acquire()
            var sendHeader = false
            if (!headerSent) {
                headerSent = true
                sendHeader = true
                flvHeader[0] = 'F'.toByte()
                flvHeader[1] = 'L'.toByte()
                flvHeader[2] = 'V'.toByte()
                flvHeader[3] = 0x01
                flvHeader[4] = if (audioSource == "MIC" ) 0x05 else 0x01
                flvHeader[5] = 0x00
                flvHeader[6] = 0x00
                flvHeader[7] = 0x00
                flvHeader[8] = 0x09
            }
            //AACDecoderConfigurationRecord
            body[2] = 0x12
            //sampleRate = 44100
            body[3] = 0x08
            //channels
            body[4] = 0x00
            body[5] = 0x00
            body[6] = 0x00
            body[7] = 0x0f  //15
            body[8] = 0xfc.toByte() //252



            //size
            var offset = 0
            var packet:ByteArray
            // Same packet layout as sendVideoConfig: 9 + 15 + 9 = 33 bytes with the file header,
            // 24 without it.
            if (sendHeader) {
                offset = FLV_HEADER_LEN+body.size+TAG_HEADER_SIZE
                packet = ByteArray(offset)

                System.arraycopy(flvHeader, 0, packet, 0, FLV_HEADER_LEN)
                offset = FLV_HEADER_LEN
            } else {
                offset = body.size+TAG_HEADER_SIZE
                packet = ByteArray(offset)
                offset = 0
            }



            writeTagHeader(packet, offset, AUDIO_TAG, body.size, time)

            offset += TAG_HEADER_SIZE
            System.arraycopy(body, 0, packet, offset, body.size)


            // On a closed socket this config tag is dropped without stopping the broadcast.
            if( socket?.isClosed == false) {
                try {
                    socket?.getOutputStream()?.write(packet, 0, packet.size)
                }catch (e:IOException){
                    socket?.close()
                    stopBroadcastResources()
                    e.printStackTrace()
                }
            }else{
                System.out.print("Socket is CLosed\n")
            }
            writeLock.release()
        }

        /**
         * wrap an encoded h264 frame in an flv video tag and send it
         * @param time
         * @param videoBuffer
         */
        private fun sendVideoFrame(time : Long, videoBuffer : ByteBuffer) {
            // skip the 4 byte start code: the tag gives the NAL unit its length instead
            videoBuffer.position(videoBuffer.position() + 4)
            // After the start code, remaining() is the NAL unit length, which also goes into the
            // tag's 4-byte NALU length field.
            val len = videoBuffer.remaining()
            // Layout is the 15-byte PreviousTagSize and tag header, the 5-byte video prefix, the
            // 4-byte NALU length and the NAL unit; for len 1000 the array is 1024 bytes, DataSize
            // 1009 and the next PreviousTagSize 1020.
            var body= ByteArray(TAG_HEADER_SIZE+VIDEO_PREFIX_LEN+NALU_LENGTH_LEN+len)

            videoBuffer.get(body, TAG_HEADER_SIZE+VIDEO_PREFIX_LEN+NALU_LENGTH_LEN, len)

            // The low five bits of the first NAL byte are nal_unit_type; type 5, an IDR slice, is
            // tagged as a key frame (0x17) and anything else as an inter frame (0x27).
            val key = (body[TAG_HEADER_SIZE+VIDEO_PREFIX_LEN+NALU_LENGTH_LEN].toInt()) and 0x1f == 5
            // Written at TAG_HEADER_SIZE, past the space kept for PreviousTagSize and the tag
            // header, which are filled in under the lock.
            writeVideoTagHeader(body, TAG_HEADER_SIZE, false, key, len)

            // Everything before this touches only local arrays; from here on the shared
            // previousTagSize and socket are used.
            writeLock.acquire()
            writeTagHeader(body, 0, VIDEO_TAG, body.size - TAG_HEADER_SIZE, time)



            if( socket?.isClosed == false) {
                if (socket?.isConnected == true) {
                    try {
                        socket?.getOutputStream()?.write(body, 0, body.size)
                    }catch (e:IOException){
                        socket?.close()
                        stopBroadcastResources()
                        e.printStackTrace()

                        print("Failed!!!!!!!! \n ${e}.message\n")

                    }
                }else{
                    stopBroadcastResources()

                    System.out.print("Tcp is disconnect\n")
                }
            }else{
                stopBroadcastResources()

                System.out.print("Tcp Socket Closed\n")
            }
            // Released on every path, so a failed or dropped frame does not stall the audio
            // thread.
            writeLock.release()
        }




        ///FLV specific code
        private val FLV_HEADER_LEN = 9
        /**
         * The 11-byte FLV tag header alone; previousTagSize is DataSize plus this.
         */
        private val TAG_HEADER_LEN = 11
        /**
         * Frame type and codec byte, AVCPacketType and a 3-byte composition time.
         */
        private val VIDEO_PREFIX_LEN = 5
        private val AUDIO_PREFIX_LEN = 2
        /**
         * Matches the lengthSizeMinusOne byte written in buildAvcDecoderConfig, which declares
         * 4-byte NALU lengths.
         */
        private val NALU_LENGTH_LEN = 4
        private val PAD_LEN = 4
        private val VIDEO_TAG = 0x09
        private val AUDIO_TAG = 0x08
        /**
         * Bytes that follow the audio prefix in the AAC config tag.
         */
        private val AAC_BODY_LEN = 7
        /**
         * 4-byte PreviousTagSize followed by the 11-byte tag header, reserved at the front of
         * every tag array.
         */
        private val TAG_HEADER_SIZE = 15



        /**
         * 1.1 Overall structure of FLV file
         * header            9 bytes
         * body     tag(i)      first tag
         *          previousTagSize(i)  4bytes
         *          tag(i+1)    next tag
         *          previousTag(i+1) 4bytes
         */
        /**
         * 1.2 Video FLV Tag Format：
         * tag header       11 bytes
         * video tag body
         *      FrameType and CodecID Indicate(1 byte)
         *      AVCPacketType(1byte)
         *      CompositionTime (3 bytes)
         *      payload
         *          AVCPacketType==0x01 -> NALU[size]+NALU[buffer]
         *              NALU[size]为NALU长度（size+buffer）
         *              NALU[buffer]：naluSize-5
         *          AVCPacketType==0x00 -> AVCDecoderConfigurationRecord
         *              1.SPS[Buffer]
         *                  Profile(1byte)
         *                  Compatible(1byte)
         *                  Lenvel(1byte)
         *              2.SPS[Buffer],PPS[Buffer]
         */
        fun writeVideoTagHeader(dst : ByteArray, offset : Int, sendConfig : Boolean, key : Boolean, length : Int) {
            // FrameType. CodecID
            dst[0 + offset] = if (key) 0x17.toByte() else 0x27.toByte()
            // AVCPacketType {0x00-sequence header| 0x01-NALU}
            dst[1 + offset] = if (sendConfig) 0x00 else 0x01
            // CompositionTime 3bytes
            dst[2 + offset] = 0x00
            dst[3 + offset] = 0x00
            dst[4 + offset] = 0x00
            //MediaSize
            if (!sendConfig) {
                // The NALU length sits right after the prefix; for a config tag the caller copies
                // the decoder record there instead.
                writeInt(dst, offset + 5, length)
            }
        }

        /**
         * write the previous tag size followed by an flv tag header
         * @param dst
         * @param offset
         * @param tagType
         * @param length
         * @param time
         */
        private fun writeTagHeader(dst: ByteArray, offset: Int, tagType: Int, length: Int, time: Long) {
            // PreviousTagSize
            writeInt(dst, offset, previousTagSize)
            // TagType
            dst[offset + 4] = tagType.toByte()
            // DataSize
            dst[offset + 5] = (length shr 16 and 0xff).toByte()
            // DataSize is 24 bits big-endian, so only the low 24 bits of length are kept.
            dst[offset + 6] = (length shr 8 and 0xff).toByte()
            dst[offset + 7] = (length and 0xff).toByte()
            // Timestamp and TimestampExtended
            dst[offset + 8] = (time shr 16 and 0xff).toByte()
            dst[offset + 9] = (time shr 8 and 0xff).toByte()
            dst[offset + 10] = (time and 0xff).toByte()
            // FLV keeps the low 24 bits of the timestamp in bytes 8 to 10 and bits 24 to 31 in
            // byte 11: time 0x01234567 gives 23 45 67 and then 01.
            dst[offset + 11] = (time shr 24 and 0xff).toByte()
            // StreamID
            dst[offset + 12] = 0x00
            dst[offset + 13] = 0x00
            dst[offset + 14] = 0x00
            // Stored for the next tag's PreviousTagSize: a tag with DataSize 1009 is 1020 bytes
            // long. Tags must reach the socket in the order this runs, hence the lock around it.
            previousTagSize = length + TAG_HEADER_LEN
        }

        /**
         * write to dst with offset four bytes Value
         * @param dst
         * @param offset
         * @param value
         */
        fun writeInt(dst: ByteArray, offset: Int, value: Int) {
            // Big-endian: 1020 (0x3FC) becomes 00 00 03 FC.
            dst[offset] = (value shr 24 and 0xff).toByte()
            dst[offset + 1] = (value shr 16 and 0xff).toByte()
            dst[offset + 2] = (value shr 8 and 0xff).toByte()
            dst[offset + 3] = (value and 0xff).toByte()
        }

        /**
         *
         * @param dst
         * @param offset
         * @param sendConfig
         */
        fun writeSoundHeader(dst: ByteArray, offset: Int, sendConfig: Boolean) {
            // The high nibble 0xA is the FLV sound format code for AAC.
            dst[0 + offset] = 0xae.toByte()
            // AACPacketType 0: sequence header (AudioSpecificConfig, two bytes); 1: raw AAC frame
            dst[1 + offset] = if (sendConfig) 0x00 else 0x01
        }

        /**
         * Builds an AAC-LC mono format at sampleRate and 32768 bit/s, then creates, configures and
         * starts the encoder on the calling thread. A creation failure only logs and leaves
         * audioEncoder null; the encode loop then gets null indices and keeps polling until
         * stopped.
         */
        fun configureAudioEncoder() {
            val audioFormat = MediaFormat()
            //setting
            audioFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
            audioFormat.setInteger (MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
            audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1)
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate)
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 35480)
            Log.d(tag, "creatingAudioEncoder,format=$audioFormat")
            try{
                audioEncoder = MediaCodec.createEncoderByType(audioFormat.getString(MediaFormat.KEY_MIME))
            }catch (e: Exception){
                Log.e(tag, "can`t create audioEncoder!", e)
            }
            // configure the encode
            try{
                // configure must precede start; only IOException is caught here, other codec
                // exceptions reach AudioEncodeThread.
                audioEncoder?.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // start encode
                audioEncoder?.start()
            }catch (e: IOException){
                e.printStackTrace()

                print("Failed!!!!!!!! \n ${e}.message\n")
            }
        }




        /**
         * Creates an AVC encoder at the display size with surface input and starts it, leaving
         * inputSurface ready for createVirtualDisplay.
         */
        private fun configureVideoEncoder() {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, displayWidth, displayHeight)

            findEncoderInfo(MediaFormat.MIMETYPE_VIDEO_AVC)

            // Five bits per pixel each second: 1280 × 720 gives 4,608,000 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 5 * displayWidth * displayHeight)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 25)
            // Surface color format means frames come from inputSurface, not from queued input
            // buffers, so VideoRecordThread only drains output.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            // Requests a key frame every 2 seconds.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            format.setInteger(MediaFormat.KEY_CAPTURE_RATE, 20)
            print("Config Media\n")
            try {
                videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            }catch (e: IOException){
                e.printStackTrace()

                print("Failed!!!!!!!!  ${e.message}\n")
            }
            try {
                videoEncoder?.configure(
                        format,
                        null,
                        null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE
                )
                // createInputSurface has to come after configure and before start, as MediaCodec
                // requires.
                inputSurface = videoEncoder?.createInputSurface()
                videoEncoder?.start()
            }catch (e: IOException){
                e.printStackTrace()

                print("Failed!!!!!!!! \n ${e}.message\n")

            }
        }





        /**
         * add the encoder's track to the recording; the muxer starts with its last track
         * @param format
         */
        private fun addTrack(format: MediaFormat): Int {
            // Audio and video add their tracks from different threads, so the index check and
            // start must not interleave.
            writeLock.acquire()
            val track = muxer?.addTrack(format) ?: -1
            // MediaMuxer hands out track indices from 0 in order, so the last expected track is 1
            // when audio is recorded and 0 otherwise; adding that one starts the muxer.
            if (track == (if (audioSource == "MIC") 1 else 0)) {
                muxer?.start()
                muxerStarted = true
            }
            writeLock.release()
            return track
        }

        /**
         * write an encoded sample to the recording, once the muxer is started
         * @param track
         * @param buffer
         * @param info
         */
        private fun writeSample(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            // Samples that arrive before every track is in are dropped, because MediaMuxer rejects
            // writes before start.
            writeLock.acquire()
            if (muxerStarted) {
                muxer?.writeSampleData(track, buffer, info)
            }
            writeLock.release()
        }


        fun setMediaProjection(mediaProjection: MediaProjection?) {
            this.mediaProjection = mediaProjection
        }


        fun setSocket(tcpSocket: Socket){
            socket = tcpSocket
        }


        // called once a client connected: starts the video and, for "MIC", the audio thread
        private fun startCapture() {
            try {
                // Looked up here because requestPermission, running next on the video thread,
                // needs it.
                projectionManager = registrar.context().applicationContext
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager?
                val metrics = DisplayMetrics()
                (registrar.context().applicationContext
                        .getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                        .defaultDisplay.getMetrics(metrics)
                // Only the density is used; the encoder and display keep displayWidth by
                // displayHeight.
                densityDpi = metrics.densityDpi
                print("Display w $displayWidth")
                print("Display.h $displayHeight")
                // running from here on, so that a stop during the threads' start-up holds
                videoRunning = true
                videoThread = VideoRecordThread()
                videoThread.start()
                // Any source other than "MIC" leaves the audio threads unstarted, and addTrack
                // then starts the muxer on the first track.
                if (audioSource == "MIC") {
                    audioRunning = true
                    audioEncodeThread = AudioEncodeThread()
                    audioEncodeThread.start()
                }
            } catch (e: Exception) {
                // Failures only print; nothing is reported back over the channel.
                print("Failed!!!!!!!! \n ${e}.message\n")
            }
        }



        private fun startRecording() {
            print("Proj ${mediaProjection}\n")

            // The consent result arrives later, so createVirtualDisplay below builds a display
            // only if a projection is already set; otherwise onActivityResult builds it once the
            // user agrees.
            requestPermission()
            createVirtualDisplay()
        }




        /**
         * Called from ProjectionCallback.onStop, which has already cleared mediaProjection, so
         * releaseProjection then only logs.
         */
        private fun releaseVirtualDisplay() {
            if (virtualDisplay != null) {

                virtualDisplay?.release()
                releaseProjection()
            }
        }


        ////Stop Functions
        private fun stopRecordingAll(){
            // Full stop that waits, used for the MP4 stop, StopBroadCast and a refused permission:
            // audio threads are joined first, then the video thread, then the projection is
            // stopped. It joins the encoder threads, so it runs only from other threads.
            print("Stop MediaCodec\n")

            run {
                try {
                    // Waiting lets AudioEncodeThread drain and release its encoder before the
                    // caller stops the muxer.
                    stopAudio(true)
                    print("Stop Audio Record\n")

                } catch (e: Exception) {
                    Log.e(tag, "stop AudioRecord exception: ${e.localizedMessage}")
                }

                try {
                    print("release source\n")

                    // After the join the video thread has already released and nulled its encoder,
                    // so this mainly drops the virtual display and resets the stream state.
                    releaseVideo(true)
                } catch (e: Exception) {
                    Log.e(tag, "release source  exception: ${e.localizedMessage}")
                }

                try {
                    print("Stop Mp ${mediaProjection}\n")

                    if (mediaProjection != null)  {
                        print("delte MeidaProjection\n")

                        // Unregistering before stop keeps ProjectionCallback.onStop from running
                        // back into this teardown.
                        mediaProjection?.unregisterCallback(projectionCallback)
                        mediaProjection?.stop()
                        mediaProjection = null
                    }
                } catch (e: Exception) {
                    Log.e(tag, "dele media proj  exception: ${e.localizedMessage}")
                }
            }

        }

        /**
         * Reached from the send methods on an encoder thread while writeLock is held, so it only
         * signals the threads instead of joining them: a thread joining itself would never return.
         * Each step has its own try, so one failure does not skip the rest.
         */
        private fun stopBroadcastResources() {
            run {
                try {
                    if (httpThread != null) {
                        httpThread.stopServer()
                        // Clearing the flag lets a later StartBroadCast start a new server.
                        broadcasting = false
                    }
                } catch (e: Exception) {
                    Log.e(tag, "Stop Http exception: ${e.localizedMessage}")
                }

                try {
                    stopAudio(false)
                } catch (e: Exception) {
                    Log.e(tag, "stop AudioRecord exception: ${e.localizedMessage}")
                }

                try {
                    releaseVideo(false)
                } catch (e: Exception) {
                    Log.e(tag, "release source  exception: ${e.localizedMessage}")
                }

                try {
                    if (mediaProjection != null) {
                        mediaProjection?.unregisterCallback(projectionCallback)
                        mediaProjection?.stop()
                        mediaProjection = null
                    }
                } catch (e: Exception) {
                    Log.e(tag, "dele media proj  exception: ${e.localizedMessage}")
                }


            }
        }



        /**
         * Unregisters the callback before stop for the same reason as in stopRecordingAll, then
         * drops the reference.
         */
        private fun releaseProjection() {
            if (mediaProjection != null) {
                mediaProjection?.unregisterCallback(projectionCallback)
                mediaProjection?.stop()
                mediaProjection = null
            }
            Log.d("TAG", "MediaProjection Stopped")
        }




        private fun releaseVideo(after:Boolean) {
            // Clearing the flag first makes the video loop exit; with after true the caller waits
            // for it.
            videoRunning = false
            if (after) {
                videoThread.join()
            }
            Log.i(tag, " release() ")
            // a caller that doesn't wait leaves the encoder to the video thread, which releases it as its loop ends
            if (after && videoEncoder != null) {
                videoEncoder?.stop()
                videoEncoder?.release()
                videoEncoder = null
            }
            if (virtualDisplay != null) {
                virtualDisplay?.release()
                virtualDisplay = null
            }
            // Resetting these makes the next broadcast start with a fresh FLV file header, a
            // PreviousTagSize of 0 and a new time base, and makes audio wait for video again.
            recordReady = false
            headerSent = false
            previousTagSize = 0
            startTimeMs = -1L

        }

        private fun createVirtualDisplay() {

            // Mirrors the screen into the encoder's inputSurface at the encoder size; with no
            // projection yet the ?. call leaves virtualDisplay null.
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                    "record_screen",
                    displayWidth, displayHeight, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    inputSurface, null, null
            )
        }


        /**
         * Clears audioRunning through both threads, optionally waits for them, then stops and
         * releases the AudioRecord. With waitFor false the encode thread may still release the
         * record itself when its loop ends.
         */
        fun stopAudio(waitFor: Boolean) {
            print("Stop Audio Record\n")
            if (audioEncodeThread != null) {
                print("mAudiorecordStart Record\n")
                audioEncodeThread.stopRecording()
                if (waitFor) {
                    audioEncodeThread.join()
                }
            }
            if (audioReadThread != null) {
                print("mAudioRecordThread Record\n")
                audioReadThread.stopRecording()
                if (waitFor) {
                    audioReadThread.join()
                }
            }
            if (audioRecord != null) {
                print("mAudioRecord stop\n")
                audioRecord?.stop()
                audioRecord?.release()
                audioRecord = null
            }
            print("end Stop Audio\n")

        }





        /////////////////////nested classes/inner classes
        inner class AudioEncodeThread: Thread() {

            /**
             * Configures the encoder before initAudioRecord starts the read thread, then drains
             * encoded AAC until audioRunning is cleared.
             */
            override fun run() {
                Log.e(tag, "start AudioRecord")
                configureAudioEncoder()
                initAudioRecord()
                try {
                    // Capture starts now, but the read thread holds off queueing PCM until the
                    // first video frame sets recordReady.
                    audioRecord?.startRecording()
                    print("s##################tart Recording\n")
                } catch (e: Exception) {
                    e.printStackTrace()

                    print("Failed!!!!!!!! \n ${e}.message\n")
                }
                while (audioRunning) {
                    // 10 ms timeout, given in microseconds.
                    val bufferindex = audioEncoder?.dequeueOutputBuffer(audioBufferInfo, 10000L)
                    if (bufferindex == null) {
                        print("Get AudioBuffer Index fail\n")
                        continue
                    }
                    // The output format arrives once, before any frame; it becomes the muxer track
                    // or the FLV AAC config tag at time 0.
                    if (bufferindex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val format = audioEncoder?.outputFormat
                        if (format != null) {
                            print("get Audio head\n")
                            if (muxer != null) {
                                audioTrack = addTrack(format)
                            } else {
                                sendAudioConfig(0L, format)
                            }
                        }
                        continue
                    }
                    if (bufferindex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        try {
                            Thread.sleep(10L)
                        } catch (e: InterruptedException) {
                            // keep polling
                        }
                        continue
                    }
                    if (bufferindex >= 0) {
                        // Config and empty buffers are neither muxed nor streamed, but every
                        // dequeued buffer is still released below.
                        if (audioBufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && audioBufferInfo.size != 0) {
                            // The first real audio frame sets the shared time base if it beats the
                            // first video buffer.
                            if (startTimeMs == -1L) {
                                startTimeMs = audioBufferInfo.presentationTimeUs / 1000
                                print("Audio Start Time $startTimeMs")
                            }
                            val outputBuffers = audioEncoder?.outputBuffers
                            if (outputBuffers != null) {
                                val outputBuffer = outputBuffers[bufferindex]
                                if (outputBuffer != null) {
                                    // Narrows the buffer to this frame so sendAudioFrame and
                                    // writeSample read exactly size bytes.
                                    outputBuffer.position(audioBufferInfo.offset)
                                    outputBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size)
                                    if (muxer != null) {
                                        writeSample(audioTrack, outputBuffer, audioBufferInfo)
                                    } else {
                                        // Milliseconds since startTimeMs: presentationTimeUs
                                        // 5,040,000 with startTimeMs 5000 gives 40.
                                        sendAudioFrame(audioBufferInfo.presentationTimeUs / 1000 - startTimeMs, outputBuffer)
                                    }
                                }
                            }
                        }
                        // Each non-negative index goes back to the codec, otherwise it runs out of
                        // output buffers.
                        audioEncoder?.releaseOutputBuffer(bufferindex, false)
                    }
                }
                // the read thread feeds the encoder from the microphone: release both once that thread is done too
                audioReadThread.join()
                audioEncoder?.stop()
                audioEncoder?.release()
                audioEncoder = null
                audioRecord?.release()
                audioRecord = null
            }


            fun stopRecording() {
                audioRunning = false
            }

        }




        //Audio Recording Thread
        inner class AudioReadThread: Thread(){
            /**
             * Moves PCM from AudioRecord into the encoder's input buffers, and returns at once
             * when the record failed to initialise.
             */
            override fun run() {
                super.run()
                if (audioRecord != null) {
                    val record = audioRecord
                    if (record != null && record.state == AudioRecord.STATE_INITIALIZED) {
                        // receive live audio to bytearray
                        val pcmBuffer = ByteArray(audioBufferSize)
                        Log.d(tag, "AudioRecord started\n")

                        while (audioRunning) {
                            // Audio waits until video output has begun, polling every 300 ms.
                            if (!isRecordReady()) {
                                print("wait video start\n")
                                Thread.sleep(300L)
                                continue
                            }
                            // Blocking read of up to one minimum-size chunk.
                            val readCount = audioRecord?.read(pcmBuffer, 0, pcmBuffer.size)
                            if (readCount == null) {
                                Thread.sleep(200L)
                                print("Get Audio Record read failed\n")
                                continue
                            }
                            if (readCount > 0 && audioRunning) {
                                // Waits up to one second for a free encoder input buffer; on
                                // failure this chunk of PCM is dropped.
                                val inputIndex = audioEncoder?.dequeueInputBuffer(1000000L)
                                if (inputIndex == null || inputIndex < 0) {
                                    print("get Audio Input buffer error $inputIndex\n")
                                } else {
                                    val inputBuffers = audioEncoder?.inputBuffers
                                    if (inputBuffers != null) {
                                        val inputBuffer = inputBuffers[inputIndex]
                                        if (inputIndex >= 0) {
                                            inputBuffer.clear()
                                            inputBuffer.put(pcmBuffer, 0, readCount)
                                            // Input timestamps come from System.nanoTime, in
                                            // microseconds, at the moment of queueing.
                                            val presentationTimeUs = System.nanoTime() / 1000
                                            audioEncoder?.queueInputBuffer(inputIndex, 0, readCount, presentationTimeUs, 0)
                                        }
                                        // After a successful queue the loop reads again at once;
                                        // the 20 ms sleep below is reached only after a failed
                                        // read or missing buffers.
                                        continue
                                    }
                                    print("get Audio inputBuffers null\n")
                                }
                            } else {
                                print("Get Audio Record Read Size < 0\n")
                            }
                            Thread.sleep(20L)
                        }
                    }
                }
            }

            fun stopRecording(){
                audioRunning = false
            }
        }

        //Video Recording Thread
        inner class VideoRecordThread: Thread() {

            /**
             * The encoder and its surface are created before startRecording asks for consent, so
             * onActivityResult finds inputSurface ready.
             */
            override fun run() {
                Log.e(tag, "start startRecord")
                configureVideoEncoder()
                startRecording()
                //loop thread
                while (videoRunning) {
                    val outIndex = videoEncoder?.dequeueOutputBuffer(mBufferInfo, 10000L)
                    // A null index means there is no encoder, which ends the loop.
                    if (outIndex == null) {
                        print("Get VirtualDisplay Index fail\n")
                        break
                    }
                    // The output format carries SPS and PPS in csd-0 and csd-1, which
                    // buildAvcDecoderConfig turns into the FLV config tag, or it becomes the
                    // muxer's video track.
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val mediaFormat = videoEncoder?.outputFormat
                        if (mediaFormat != null) {
                            if (muxer != null) {
                                videoTrack = addTrack(mediaFormat)
                            } else {
                                sendVideoConfig(0L, mediaFormat)
                            }
                        }
                        continue
                    }
                    if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        try {
                            Thread.sleep(10L)
                        } catch (e: InterruptedException) {
                            // keep polling
                        }
                        continue
                    }
                    if (outIndex >= 0) {
                        // Set before the config check, so the first buffer of any kind fixes the
                        // time base.
                        if (startTimeMs == -1L) {
                            startTimeMs = mBufferInfo.presentationTimeUs / 1000
                        }
                        if (mBufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && mBufferInfo.size != 0) {
                            val outputBuffers = videoEncoder?.outputBuffers
                            if (outputBuffers != null) {
                                val buf = outputBuffers[outIndex]
                                if (buf != null) {
                                    buf.position(mBufferInfo.offset)
                                    buf.limit(mBufferInfo.offset + mBufferInfo.size)
                                    if (muxer != null) {
                                        writeSample(videoTrack, buf, mBufferInfo)
                                    } else {
                                        sendVideoFrame(mBufferInfo.presentationTimeUs / 1000 - startTimeMs, buf)
                                    }
                                    // The first frame out opens the gate for AudioReadThread.
                                    setRecordReady(true)
                                }
                            }
                        }
                        videoEncoder?.releaseOutputBuffer(outIndex, false)
                    }
                }
                // Reached once videoRunning is cleared; the encoder is released on this thread,
                // which is why releaseVideo(false) leaves it alone.
                videoEncoder?.stop()
                videoEncoder?.release()
                videoEncoder = null

            }

        }




        /** Serves the flv stream over http to one client
         *
         * */
        inner class HttpThread : Thread(){

            /**
             * Binds when the thread object is constructed in StartBroadCast, so a busy port throws
             * there, not in run.
             */
            private val serverSocket = ServerSocket(8080)
            private var running = true

            override fun  run() {
                try {
                    // Accepts exactly one client; when handleClient returns, the server socket is
                    // closed.
                    val mSocket = serverSocket.accept()
                    handleClient(mSocket)
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    if (!serverSocket.isClosed) {
                        try {
                            serverSocket.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            fun handleClient(socket: Socket) {
                try {
                    val reader = InputStreamReader(socket.getInputStream())
                    val chars = CharArray(1024)
                    // One read of up to 1024 chars is taken as the request and is not parsed; any
                    // request gets the stream.
                    val read = reader.read(chars)
                    if (read == -1) {
                        print("input read -1")
                        return
                    }
                    val request = String(chars, 0, read)
                    print(request)
                    getPipedInput().available()
                    val outputStream = socket.getOutputStream()
                    // No Content-Length is sent: the body is the open-ended FLV stream the encoder
                    // threads write to this socket.
                    outputStream.write("HTTP/1.1 200 OK\r\nConnection: Keep-Alive\r\nContent-Type: video/x-flv\r\n\r\n"
                            .toByteArray(Charsets.UTF_8))
                    // Disables Nagle's algorithm so small audio tags are sent without waiting to
                    // be batched.
                    socket.tcpNoDelay = true
                    setSocket(socket)
                    // Capture starts only after the response header, so the FLV file header is the
                    // first body byte.
                    startCapture()
                    // keep the connection open until the server is stopped
                    while (running) {
                        Thread.sleep(20L)
                    }
                } catch (e: IOException) {
                    Log.d("TAG", e.message)
                }
            }

            /**
             * Closing the server socket also makes a pending accept throw, which run catches.
             */
            fun stopServer(){
                running = false
                serverSocket.close()
            }

        }

        inner class ProjectionCallback: MediaProjection.Callback() {
            /**
             * Runs when the projection is stopped outside this code, such as by the system.
             */
            override fun onStop() {
                setMediaProjection(null)
                releaseVirtualDisplay()
            }

        }

        /**
         * Dispatches the channel's method names; each branch answers result exactly once.
         */
        override fun onMethodCall(call: MethodCall, result: Result) {
            if (call.method == "startRecordScreen") {
                print("Call Start Record")
                (call.argument<String>("name"))?.let {
                    this.fileName = it
                }
                // Creating the muxer before startCapture sends both encoder threads' output to the
                // file instead of the socket.
                muxer = MediaMuxer(savePath + fileName + ".mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                muxerStarted = false
                startCapture()
                result.success(true)
            }else if(call.method == "stopRecordScreen"){
                try {

                    // Returns the path only when a muxer exists; a failure while stopping returns
                    // "", and finally releases the muxer either way.
                    if (videoThread != null && muxer != null) {
                        stopRecordingAll()
                        // Runs after stopRecordingAll, whose joins ensure no thread is still
                        // writing samples.
                        muxer?.stop()
                        result.success(savePath+fileName+".mp4")
                    }else{
                        result.success("")
                    }

                }catch (e:Exception){
                    result.success("")
                } finally {
                    muxer?.release()
                    muxer = null
                }
            }else if (call.method == "getPlatformVersion"){
                result.success("Android ${Build.VERSION.RELEASE}")
            }else if(call.method == "StartBroadCast"){
                print("Call StartBroadCast ${broadcasting}\n")

                // null also counts as busy.
                if (broadcasting != false) {
                    result.success(false)
                    return;
                }
                print("Real StartBroadCast\n")

                (call.argument<String>("AudioSource"))?.let {
                    this.audioSource = it
                }

                (call.argument<Int>("DisplayWidth"))?.let {
                    this.displayWidth = it
                    print("display width ${displayWidth} \n")

                }

                (call.argument<Int>("DisplayHeight"))?.let {
                    this.displayHeight = it
                    print("display height ${displayHeight} \n")

                }



                print("AudioSource ${audioSource}\n")

                // The server starts listening now; capture waits until a client connects.
                httpThread = HttpThread()
                httpThread.start()
                broadcasting = true
                result.success(true)
            }else if(call.method == "StopBroadCast"){
                if (broadcasting == true) {
                    print("Call StopBroadCast\n")
                   // Joins the encoder threads before the server and socket close.
                   stopRecordingAll()
                    httpThread.stopServer()
                    broadcasting = false
                    socket?.close()
                    result.success(true)
                }else{
                    result.success(false)
                }
            }else{
                result.notImplemented()
            }
        }

        /**
         * Completes the consent flow started by requestPermission, and returns true only when it
         * took and used the grant.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            print("Act Return Req " + requestCode+"  Result:"+resultCode + "\n")

            // Checking the response for our own request code
            if (requestCode == this.requestCode) {
                // RESULT_OK = user has allowed
                // screen recording.
                if (resultCode == Activity.RESULT_OK) {
                    print("Activity Success\n")

                    this.projectionCallback = ProjectionCallback()
                    this.mediaProjection =
                            this.projectionManager?.getMediaProjection(resultCode, data)
                    // Registered so onStop can release the display when the projection ends
                    // outside this code.
                    this.mediaProjection?.registerCallback(this.projectionCallback, null)
                    // The video thread created inputSurface before asking for consent, so the
                    // display can render into the encoder right away.
                    this.createVirtualDisplay()
                    return true
                } else {
                    print("Screen Record Failed\n")
                    // A refusal stops the capture that was already started, waiting for its
                    // threads.
                    this.stopRecordingAll()
                }
            }
            // false lets other listeners handle results with other request codes.
            return false
        }
    }
