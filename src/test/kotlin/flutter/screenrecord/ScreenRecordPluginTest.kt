/*
 * Checks the plug-in through its method channel under Robolectric, with stubbed encoders,
 * microphone and consent dialog. Before each test, load installs the stubs and registers the
 * plug-in on a fresh host; after it, stop sends StopBroadCast. Broadcast tests connect a Viewer
 * before answering consent and compare the FLV tags with the bytes ShadowDeviceCodec writes.
 */
package flutter.screenrecord

import android.app.Activity
import android.os.Environment
import flutter.screenrecord.device.ConsentScreen
import flutter.screenrecord.device.Microphone
import flutter.screenrecord.device.ShadowDeviceCodec
import io.flutter.plugin.common.HostRegistrar
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.File
import java.io.EOFException
import java.net.Socket
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class ScreenRecordPluginTest {

    private lateinit var host: HostRegistrar

    @Before
    fun load() {
        ShadowDeviceCodec.install()
        Microphone.install()
        host = HostRegistrar(Robolectric.buildActivity(Activity::class.java).setup().get())
        ScreenRecordPlugin.registerWith(host)
    }

    @After
    fun stop() {
        call("StopBroadCast", waitMs = 0)
    }

    private fun call(method: String, arguments: Any? = null, waitMs: Long = 2000) =
            host.invokeMethod(CHANNEL, method, arguments, waitMs)

    private fun startBroadcast(audioSource: String) =
            call("StartBroadCast", mapOf("AudioSource" to audioSource, "DisplayWidth" to 640, "DisplayHeight" to 360))

    /** a viewer's GET on port 8080: the response's head, then the stream of FLV tags */
    private inner class Viewer {
        // The 5 s timeout makes a stalled stream fail the read with SocketTimeoutException instead
        // of hanging the test.
        val socket = Socket("127.0.0.1", 8080).apply { soTimeout = 5000 }
        val input = DataInputStream(socket.getInputStream())
        val head: String
        val flvHeader = ByteArray(9)
        // FLV's PreviousTagSize: 0 before the first tag, then the last tag's 11 header bytes plus
        // its data.
        var lastTagSize = 0

        init {
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            val text = StringBuilder()
            // Reads byte by byte up to the blank line, so no byte of the FLV body ends up in the
            // head.
            while (!text.endsWith("\r\n\r\n")) text.append(input.readByte().toInt().toChar())
            head = text.toString()
            input.readFully(flvHeader)
        }

        /** the next tag, after checking that the size in front of it is the one of the tag before */
        fun next(): Tag {
            assertEquals(lastTagSize, input.readInt())
            val type = input.readUnsignedByte()
            // 24-bit big-endian data size: bytes 00 04 02 give 0x000402 = 1026.
            val size = (input.readUnsignedByte() shl 16) or input.readUnsignedShort()
            // 24-bit timestamp, then its extended byte as bits 24 to 31: 00 03 E8 followed by 00
            // give 1000 ms.
            val time = (input.readUnsignedByte() shl 16) or input.readUnsignedShort() or (input.readUnsignedByte() shl 24)
            input.readUnsignedByte(); input.readUnsignedShort()
            // 11 header bytes plus the data: a 1026-byte tag makes the next size field 1037.
            lastTagSize = size + 11
            return Tag(type, time, ByteArray(size).also { input.readFully(it) })
        }

        /** reads tags until the wanted one */
        fun until(wanted: (Tag) -> Boolean) = generateSequence { next() }.first(wanted)
    }

    class Tag(val type: Int, val time: Int, val data: ByteArray) {
        /**
         * Type 9 is video and 8 is audio; data[1] is the packet type, 1 for a frame and 0 for a
         * sequence header.
         */
        val videoFrame get() = type == 9 && data[1] == 1.toByte()
        val audioFrame get() = type == 8 && data[1] == 1.toByte()
    }

    @Test
    fun loadedPluginAnswersPlatformVersionAndNotImplemented() {
        assertEquals("Android 15", call("getPlatformVersion"))
        assertEquals(HostRegistrar.NOT_IMPLEMENTED, call("noSuchMethod"))
    }

    @Test
    fun startBroadcastListensOnceAndIgnoresASecondStart() {
        assertEquals(true, startBroadcast("MIC"))
        assertEquals(false, startBroadcast("MIC"))
        Socket("127.0.0.1", 8080).close()
    }

    @Test
    fun viewerGetsFlvOfScreenAndMicrophone() {
        assertEquals(true, startBroadcast("MIC"))
        val viewer = Viewer()
        assertTrue(viewer.head, viewer.head.startsWith("HTTP/1.1 200 OK\r\n"))
        assertTrue(viewer.head, viewer.head.contains("Content-Type: video/x-flv\r\n"))
        // FLV signature, version 1, flags 5 (audio 4 plus video 1), header length 9.
        assertArrayEquals(byteArrayOf('F'.code.toByte(), 'L'.code.toByte(), 'V'.code.toByte(), 1, 5, 0, 0, 0, 9), viewer.flvHeader)
        assertTrue(ConsentScreen.answer(host, grant = true))

        val sps = byteArrayOf(0x67, 0x42, 0xc0.toByte(), 0x1f, 0xda.toByte(), 0x01)
        val pps = byteArrayOf(0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
        val tags = generateSequence { viewer.next() }.take(40).toList()
        val avcConfig = tags.first { it.type == 9 }
        // 0x17 is key frame and AVC, then packet type 0 and a zero composition time; profile,
        // compatibility and level come from SPS bytes 1 to 3, 0xff means 4-byte NAL lengths, 0xe1
        // one SPS, and each parameter set follows its 2-byte length with no start code.
        assertArrayEquals(byteArrayOf(0x17, 0, 0, 0, 0, 1, 0x42, 0xc0.toByte(), 0x1f, 0xff.toByte(), 0xe1.toByte(), 0, 6) +
                sps + byteArrayOf(1, 0, 4) + pps, avcConfig.data)
        val aacConfig = tags.first { it.type == 8 }
        // 0xae is AAC, 44.1 kHz, 16-bit, mono; then packet type 0; then 0x1208 = (2 shl 11) or (4
        // shl 7) or (1 shl 3): AAC LC, rate index 4, one channel.
        assertArrayEquals(byteArrayOf(0xae.toByte(), 0, 0x12, 0x08), aacConfig.data.copyOf(4))

        val key = tags.first { it.videoFrame }
        assertEquals(0x17.toByte(), key.data[0])
        // A frame is 5 header bytes, a 4-byte length and one NAL unit, so the length is size minus
        // 9 and data[9] is the NAL header.
        assertEquals(key.data.size - 9, DataInputStream(key.data.inputStream(5, 4)).readInt())
        assertEquals(ShadowDeviceCodec.IDR, key.data[9])
        val inter = tags.first { it.videoFrame && it !== key }
        assertEquals(0x27.toByte(), inter.data[0])
        assertEquals(ShadowDeviceCodec.NON_IDR, inter.data[9])
        assertTrue(tags.any { it.audioFrame && it.data[0] == 0xae.toByte() && it.data.size == 2 + 1024 })
        // Times count from the stream's start, so the first tags stay under 10000 ms.
        assertTrue(tags.filter { it.videoFrame || it.audioFrame }.all { it.time < 10_000 })
        call("StopBroadCast")
        assertTrue("the encoders are released", ShadowDeviceCodec.running.isEmpty())
    }

    @Test
    fun refusedConsentStopsCapture() {
        assertEquals(true, startBroadcast("MIC"))
        val viewer = Viewer()
        viewer.until { it.type == 8 }
        assertTrue(ConsentScreen.answer(host, grant = false))
        Thread.sleep(500L)
        viewer.socket.soTimeout = 1500
        // Drops what is already buffered, so only bytes sent after the refusal can reach next
        // within the 1.5 s timeout.
        while (viewer.input.available() > 0) viewer.input.skip(viewer.input.available().toLong())
        assertThrows("no tag after the refusal", SocketTimeoutException::class.java) { viewer.next() }
    }

    @Test
    fun stopBroadcastEndsTheStreamAndANewOneStarts() {
        assertEquals(true, startBroadcast("none"))
        val first = Viewer()
        assertTrue(ConsentScreen.answer(host, grant = true))
        // A frame at 1000 ms or later lets the second stream's under-1000 check show a reset and
        // not just an early read.
        first.until { it.videoFrame && it.time >= 1000 }
        assertEquals(true, call("StopBroadCast"))
        // until { false } never matches, so only the end of the stream stops the reading.
        assertThrows("the stream ends", EOFException::class.java) { first.until { false } }

        assertEquals(true, startBroadcast("none"))
        val second = Viewer()
        assertEquals(1.toByte(), second.flvHeader[4])
        assertTrue(ConsentScreen.answer(host, grant = true))
        assertTrue("timestamps start again", second.until { it.videoFrame }.time < 1000)
    }

    @Test
    fun viewerHangingUpReleasesTheBroadcast() {
        assertEquals(true, startBroadcast("none"))
        val viewer = Viewer()
        assertTrue(ConsentScreen.answer(host, grant = true))
        viewer.until { it.videoFrame }
        viewer.socket.close()
        // Retries 50 times, 100 ms apart; true means the hung-up broadcast has let go, since a
        // running one answers false.
        assertTrue((1..50).any { Thread.sleep(100L); startBroadcast("none") == true })

        Socket("127.0.0.1", 8080).apply { getOutputStream().write("GET / HTTP/1.1\r\n\r\n".toByteArray()) }.close()
        assertTrue("gone before the stream", (1..50).any { Thread.sleep(100L); startBroadcast("none") == true })
    }

    @Test
    fun recordingWritesTheCaptureToDcim() {
        assertEquals("nothing recorded", "", call("stopRecordScreen"))
        assertEquals(true, call("startRecordScreen", mapOf("name" to "clip")))
        assertTrue(ConsentScreen.answer(host, grant = true))
        Thread.sleep(1500L)
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + "/clip.mp4"
        assertEquals(path, call("stopRecordScreen"))
        val samples = File(path).readBytes()
        val idr = ShadowDeviceCodec.START_CODE + ShadowDeviceCodec.IDR
        // The bytes the stubbed encoder writes for a key frame, a start code and then the NAL
        // header byte, must appear in the file.
        assertTrue("a key frame", samples.asList().windowed(idr.size).any { it == idr.asList() })
        assertTrue("audio samples of 1024 bytes", samples.size > 2 * 1024)
    }

    companion object {
        const val CHANNEL = "flutter_screen_recording"
    }
}
