/*
 * Calls JMCApi directly against the local server that stub starts. It covers health, the driver
 * profile, vehicle scan, presence and check-in submission, along with the exceptions each call is
 * expected to throw. body builds check-in requests through Draft.request, using short byte arrays
 * as the signature and photo data URLs.
 */
package de.velranor.logistik.checkin

import java.io.IOException
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JMCApiTest {
    private val server = stub()
    /**
     * A lowercase code, which these tests expect to be accepted.
     */
    private val api = JMCApi(BuildConfig.BASE_URL, "k7q2m9")

    @After
    fun stop() = server.stop()

    private fun dataUrl(type: String, vararg bytes: Int) =
        "data:image/$type;base64," + Base64.getEncoder().encodeToString(ByteArray(bytes.size) { bytes[it].toByte() })

    private fun body(plate: String, km: Int, clientId: String) = Draft.request(plate, km,
        dataUrl("png", 0x89, 'P'.code, 'N'.code, 'G'.code, 13, 10), List(4) { dataUrl("jpeg", 0xFF, 0xD8, 0xFF, 0xE0) },
        "Test Phone", "1.3 (4)", clientId)

    @Test
    fun healthMeScanAndPresence() {
        assertTrue(api.health())
        val me = api.me()
        assertEquals("Jana Becker", me.name)
        assertEquals(listOf("HH JM 7", "HH JM 1042", "HH JM 305"), me.vehicles)
        assertFalse(me.carVerified)
        assertThrows(JMCApi.Unauthorized::class.java) { JMCApi(BuildConfig.BASE_URL, "NOPE").me() }

        // An unassigned vehicle QR is expected to throw IOException. A matching one then shows up
        // as qr and carVerified in me.
        assertThrows(IOException::class.java) { api.vehicleScan("JMC-CAR-9999") }
        api.vehicleScan("JMC-CAR-1042")
        assertEquals("JMC-CAR-1042", api.me().qr)
        assertTrue(api.me().carVerified)

        // Station links for the wrong host or the wrong station throw and leave the daily state
        // pending; the right one makes it present.
        assertThrows(IOException::class.java) { api.presence("https://elsewhere.example/checkin/driver#station=wand-01_nordhafen") }
        assertThrows(IOException::class.java) { api.presence("https://checkin.nordhafen.example/checkin/driver#station=fremd") }
        assertEquals("pending", api.me().dailyState)
        api.presence("https://checkin.nordhafen.example/checkin/driver#station=wand-01_nordhafen")
        assertEquals("present", api.me().dailyState)

        server.stop()
        assertFalse(api.health())
    }

    @Test
    fun submitStoresOnceAndRejects() {
        // The lowercase, double-spaced plate is expected to be accepted as the assigned one.
        val first = api.submit(body("hh  jm 7", 1200, "draft-1"))
        assertFalse(first.duplicate)
        // Resending the same client_id returns the first id and time marked as a duplicate, and
        // nothing new is stored.
        val again = api.submit(body("HH JM 7", 1200, "draft-1"))
        assertEquals(first.id to first.createdAt, again.id to again.createdAt)
        assertTrue(again.duplicate)
        assertEquals(1, server.checkins.size)

        val plate = assertThrows(JMCApi.Rejected::class.java) { api.submit(body("HH XX 1", 1300, "draft-2")) }
        assertEquals("plate", plate.field)
        // A reading below the last stored 1200 is refused with field km.
        val km = assertThrows(JMCApi.Rejected::class.java) { api.submit(body("HH JM 7", 1100, "draft-3")) }
        assertEquals("km", km.field)
        assertThrows(JMCApi.Unauthorized::class.java) { JMCApi(BuildConfig.BASE_URL, "NOPE").submit(body("HH JM 7", 1300, "draft-4")) }
    }
}
