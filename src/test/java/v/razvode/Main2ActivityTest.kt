/*
 * Drives the IP lookup screen under Robolectric against a loopback server that answers in the
 * ipstack JSON shape, one fresh server per test on a free port. The JVM proxy properties route the
 * app's HTTP requests to it, and lookUp types an address, taps the button and polls the result
 * view while running the main looper, because the answer is posted back from another thread.
 */
package v.razvode

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import ipstack.IpstackServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Main2ActivityTest {
    /**
     * Created per test instance, and its init block already starts listening, so no start call is
     * needed.
     */
    private val server = IpstackServer()
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ip.prefs", Context.MODE_PRIVATE)

    @Before
    fun pointAtServer() {
        // Every plain HTTP request of the JVM then goes to the loopback server, whose handler
        // answers by the request path alone, whatever host the app named.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Returns the result text, or an empty string if nothing appears within wait milliseconds;
     * each 20 ms pass runs the main looper so a result posted from the network thread gets
     * applied.
     */
    private fun lookUp(address: String, wait: Long = 10000): String {
        val activity = Robolectric.setupActivity(Main2Activity::class.java)
        activity.findViewById<EditText>(R.id.iptext).setText(address)
        activity.findViewById<TextView>(R.id.ipdetectbutton).performClick()
        val view = activity.findViewById<TextView>(R.id.textView3)
        val deadline = System.currentTimeMillis() + wait
        while (view.text.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return view.text.toString()
    }

    @Test
    fun openingShowsInfoDialogAndRestoresLastAddress() {
        // Seeded before setupActivity so that onCreate finds it and fills the field.
        prefs.edit().putString("ip_address", "1.1.1.1").commit()
        val activity = Robolectric.setupActivity(Main2Activity::class.java)
        assertEquals("1.1.1.1", activity.findViewById<EditText>(R.id.iptext).text.toString())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.ip), dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        assertEquals(activity.getString(R.string.ip_dialog), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The negative button is the one that opens the info link.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(activity.getString(R.string.ip_url), opened.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun lookupShowsDetailsWithLanguagesAndSavesAddress() {
        val text = lookUp("8.8.8.8")
        // Each line is a label and the raw field value; the two last lines come from the single
        // language in the answer.
        assertEquals(
            "IP address: 8.8.8.8\nType: ipv4\nContinent code: NA\nContinent: North America\n" +
                "Country code: US\nCountry: United States\nRegion code: CA\nRegion: California\n" +
                "City: Mountain View\nZip: 94043\nLatitude: 37.422\nLongitude: -122.0841\n" +
                "Capital: Washington D.C.\nCalling code: 1\nLanguage: English\nNative name: English",
            text
        )
        assertEquals("8.8.8.8", prefs.getString("ip_address", null))
    }

    @Test
    fun addressWithoutLanguagesLeavesOutLanguageLines() {
        // With no table row the server sends ip and type and nulls elsewhere, a null languages
        // list included, so the text stops at the calling code line.
        val text = lookUp("10.1.2.3")
        assertTrue(text, text.startsWith("IP address: 10.1.2.3\nType: ipv4\n"))
        assertTrue(text, text.endsWith("Calling code: null"))
    }

    @Test
    fun errorAnswerWithoutLocationShowsNullFields() {
        // Text that is no address gets the error object, which has no ip, type or location, so
        // every label reads null, capital and calling code included.
        val text = lookUp("not-an-address")
        assertTrue(text, text.startsWith("IP address: null\nType: null\n"))
        assertTrue(text, text.endsWith("Capital: null\nCalling code: null"))
    }

    @Test
    fun answerThatIsNeitherHtmlNorJsonShowsNothingAndDoesNotCrash() {
        var crash: Throwable? = null
        // A failure on the network thread would not fail the test by itself, so the handler
        // records it for the check at the end.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        for (answer in listOf("Service Unavailable", "")) {
            val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            plain.createContext("/") { exchange ->
                exchange.sendResponseHeaders(503, if (answer.isEmpty()) -1 else answer.length.toLong())
                exchange.responseBody.use { it.write(answer.toByteArray()) }
            }
            plain.start()
            // Sends this lookup to the plain server instead of the JSON one.
            System.setProperty("http.proxyPort", plain.address.port.toString())
            try {
                assertEquals("", lookUp("8.8.8.8", 2000))
            } finally {
                plain.stop(0)
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNull(crash)
    }

    @Test
    fun emptyFieldSendsNothing() {
        // Seeded empty so that tapping with an empty field is shown to leave both the result view
        // and the saved value empty.
        prefs.edit().putString("ip_address", "").commit()
        val text = lookUp("", 1000)
        assertEquals("", text)
        assertEquals("", prefs.getString("ip_address", null))
    }
}
