/*
 * Checks a code against the server on a worker thread and hands the result back on the UI thread,
 * as exactly one of `me` or `message`.
 */
package de.velranor.logistik.checkin

import androidx.appcompat.app.AppCompatActivity

/** Prueft einen eingegebenen Code ueber JMCApi.me(). */
object CodeCheck {
    fun run(activity: AppCompatActivity, code: String, done: (me: JMCApi.Me?, message: String?) -> Unit) {
        Thread {
            val result = runCatching { JMCApi(BuildConfig.BASE_URL, code).me() }
            activity.runOnUiThread {
                // When the activity is finishing or destroyed, the callback is skipped, so `done`
                // is not called at all.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                val e = result.exceptionOrNull()
                // A JMCApi.Unauthorized becomes the wrong-code text; any other error becomes the
                // offline text plus its message or class name.
                if (e == null) done(result.getOrNull(), null)
                else done(null, if (e is JMCApi.Unauthorized) activity.getString(R.string.code_wrong)
                    else activity.getString(R.string.offline) + "\n" + (e.message ?: e.javaClass.simpleName))
            }
        }.start()
    }
}
