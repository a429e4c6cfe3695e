package flutter.screenrecord

import android.app.Activity
import io.flutter.plugin.common.HostRegistrar
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreenRecordPluginTest {

    private lateinit var host: HostRegistrar

    @Before
    fun load() {
        host = HostRegistrar(Robolectric.buildActivity(Activity::class.java).setup().get())
        ScreenRecordPlugin.registerWith(host)
    }

    /** what a Dart call answers: its value, NOT_IMPLEMENTED, or null when it never answers */
    private fun call(method: String, arguments: Any? = null, waitMs: Long = 2000): Any? {
        val answers = LinkedBlockingQueue<Any>()
        host.invokeMethod(CHANNEL, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result ?: "") }
            override fun notImplemented() { answers.add(NOT_IMPLEMENTED) }
        })
        return answers.poll(waitMs, TimeUnit.MILLISECONDS)
    }

    @Test
    fun loadedPluginAnswersPlatformVersionAndNotImplemented() {
        assertEquals("Android 15", call("getPlatformVersion"))
        assertEquals(NOT_IMPLEMENTED, call("noSuchMethod"))
    }

    companion object {
        const val CHANNEL = "flutter_screen_recording"
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
