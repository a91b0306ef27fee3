package de.velranor.logistik.checkin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.net.URI
import org.robolectric.Shadows.shadowOf
import stubs.CheckinServer

/** The stand-in's port: that of the build's BASE_URL, 127.0.0.1 in tests. */
val PORT = URI(BuildConfig.BASE_URL).port

fun stub(): CheckinServer = CheckinServer().start(PORT)

/** Runs the main looper until the app's background work has reported back. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The first view of that type in the tree, for views that have no id. */
fun <T : View> View.first(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(type) } }
