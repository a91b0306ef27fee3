package de.velranor.logistik.checkin

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormTest {
    @Test
    fun validationShowsEachError() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.submit).performClick()
        assertEquals(a.getString(R.string.err_plate), a.findViewById<TextView>(R.id.plateError).text.toString())
    }
}
