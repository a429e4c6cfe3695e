// Stand-in for the system's screen-capture consent dialog, which Robolectric doesn't show: it
// takes the app's request and answers it as the user would, granted with an Intent that carries a
// projection, or refused.
package flutter.screenrecord.device

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import io.flutter.plugin.common.HostRegistrar
import org.robolectric.Shadows.shadowOf

object ConsentScreen {

    /** waits up to timeoutMs for the app's request, then answers it a second later; false when none came */
    fun answer(host: HostRegistrar, grant: Boolean, timeoutMs: Long = 10_000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        var request = shadowOf(host.activity()).nextStartedActivityForResult
        while (request == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L)
            request = shadowOf(host.activity()).nextStartedActivityForResult
        }
        request ?: return false
        Thread.sleep(1000L) // the user reads the dialog
        host.onActivityResult(request.requestCode,
                if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (grant) projection() else null)
        return true
    }

    private fun projection(): Intent {
        val token = Binder()
        // IMediaProjection.Default answers every call with nothing or a default value, where the
        // system's projection really starts, stops and reports to its callbacks.
        token.attachInterface(object : IMediaProjection.Default() {
            override fun asBinder() = token
        }, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }
}
