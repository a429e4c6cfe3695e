// Stand-in for the device's screen, which Robolectric doesn't draw: while a virtual display
// exists, the screen that it mirrors reaches the encoder that owns its surface, 25 frames a second.
package flutter.screenrecord.device

import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.view.Display
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import kotlin.concurrent.thread

@Implements(VirtualDisplay::class)
class ShadowMirroredScreen {

    @RealObject
    private lateinit var display: VirtualDisplay

    @Volatile
    private var shown = true

    @Implementation
    protected fun __constructor__(global: DisplayManagerGlobal, display: Display, token: IVirtualDisplayCallback, surface: Surface?) {
        Shadow.invokeConstructor(VirtualDisplay::class.java, this.display, from(DisplayManagerGlobal::class.java, global),
                from(Display::class.java, display), from(IVirtualDisplayCallback::class.java, token), from(Surface::class.java, surface))
        thread(isDaemon = true, name = "screen") { mirror() }
    }

    @Implementation
    fun release() {
        shown = false
        reflector(VirtualDisplayReflector::class.java, display).release()
    }

    /**
     * A real VirtualDisplay renders the mirrored display into its Surface; this thread instead
     * queues a short text frame every 40 ms into the input buffers of the encoder that owns that
     * surface.
     */
    private fun mirror() {
        var frame = 0
        while (shown) {
            val encoder = display.surface?.let { ShadowDeviceCodec.surfaceOwners[it] }
            try {
                val index = encoder?.dequeueInputBuffer(0) ?: -1
                if (index >= 0) {
                    // the screen's content: its size and the frame's number
                    val pixels = "${display.display.width}x${display.display.height} #${frame++}".toByteArray()
                    encoder!!.getInputBuffer(index)!!.put(pixels)
                    encoder.queueInputBuffer(index, 0, pixels.size, System.nanoTime() / 1000, 0)
                }
            } catch (e: IllegalStateException) {
                // the encoder is stopped: nothing takes the frame
            }
            Thread.sleep(40L)
        }
    }

    @ForType(VirtualDisplay::class)
    interface VirtualDisplayReflector {
        @Direct
        fun release()
    }
}
