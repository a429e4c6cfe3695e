/*
 * Drives the plug-in as a runnable demo: the fake encoders and microphone are installed, the
 * plug-in is registered on a host built over a Robolectric activity, and the channel calls go out
 * in the order the app would send them. One deadline, set before the start call, bounds both the
 * consent wait and the final sleep.
 */
package flutter.screenrecord

import android.app.Activity
import flutter.screenrecord.device.ConsentScreen
import flutter.screenrecord.device.Microphone
import flutter.screenrecord.device.ShadowDeviceCodec
import io.flutter.plugin.common.HostRegistrar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The example: the host's part under Robolectric, then the calls that the app's Dart side makes.
 * It broadcasts for `seconds` (or records to DCIM/`record`.mp4), answering the consent request.
 * Started by the README's command, which sets `audio`, `width`, `height`, `seconds`, `consent`, `record`.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenRecordExample {

    @Test
    fun run() {
        // Both must be in place before any call below reaches an encoder or the microphone;
        // install also empties the set of running encoders.
        ShadowDeviceCodec.install()
        Microphone.install()
        // the device's storage, kept after the run for the recording
        ShadowEnvironment.setExternalStoragePublicDirectory(File("target/storage").absoluteFile.toPath())
        val host = HostRegistrar(Robolectric.buildActivity(Activity::class.java).setup().get())
        ScreenRecordPlugin.registerWith(host)
        val call = { method: String, arguments: Any? ->
            host.invokeMethod("flutter_screen_recording", method, arguments).also { println("$method -> ${it ?: "no answer"}") }
        }
        // seconds is in seconds, default 30: with seconds=10 the deadline is now plus 10000 ms.
        val deadline = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "30").toLong()
        val record = System.getProperty("record")

        call("getPlatformVersion", null)
        if (record != null) {
            call("startRecordScreen", mapOf("name" to record))
        } else {
            call("StartBroadCast", mapOf("AudioSource" to System.getProperty("audio", "MIC"),
                    "DisplayWidth" to System.getProperty("width", "1280").toInt(),
                    "DisplayHeight" to System.getProperty("height", "720").toInt()))
            println("viewer: curl -s http://127.0.0.1:8080/ -o screen.flv")
        }
        val grant = System.getProperty("consent", "grant") != "refuse"
        // Gets only the time left; if no request comes it returns false after using all of it, so
        // the sleep below comes to about zero.
        val asked = ConsentScreen.answer(host, grant, deadline - System.currentTimeMillis())
        println(if (!asked) "no consent request: no viewer came" else if (grant) "consent granted" else "consent refused")
        // maxOf keeps the sleep from going negative, as answer can overrun the deadline by its
        // one-second pause.
        Thread.sleep(maxOf(0L, deadline - System.currentTimeMillis()))

        if (record != null) {
            // With no answer within two seconds the call gives null, printed as the path "null"
            // with a length of 0.
            val path = call("stopRecordScreen", null).toString()
            println("recorded: $path, ${File(path).length()} bytes")
        } else {
            call("StopBroadCast", null)
        }
    }
}
