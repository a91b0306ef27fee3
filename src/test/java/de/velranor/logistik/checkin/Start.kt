package de.velranor.logistik.checkin

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start here (README): the manifest's launcher activity under Robolectric, its host,
 * against the check-in stand-in; prints what the first screen shows. Not run with the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private fun screen(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is Button -> listOf("[${v.text}]")
        v is TextView -> listOf(v.text.ifEmpty { v.hint?.let { "($it)" } ?: "" }.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { screen(v.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotEmpty() }

    @Test
    fun launch() {
        val server = stub()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        println("== ${type.simpleName} ==\n" + screen(activity.window.decorView).joinToString("\n"))
        server.stop()
    }
}
