package v.razvode

import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

// The host's part of starting the app: launches the launcher activity under Robolectric and
// prints what the screen shows. Not a test: surefire runs it only when named (see README).
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        println("Toolbar: " + activity.supportActionBar!!.title)
        for (id in intArrayOf(R.id.one, R.id.two, R.id.three, R.id.hot_water, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.ten)) {
            println("Tile: " + activity.findViewById<Button>(id).text)
        }
        println("Banner: " + activity.findViewById<TextView>(R.id.adView).text)
        val dialog = ShadowDialog.getLatestDialog()
        println("Dialog: " + dialog.findViewById<TextView>(R.id.alertTitle).text)
        println(dialog.findViewById<TextView>(android.R.id.message).text)
    }
}
