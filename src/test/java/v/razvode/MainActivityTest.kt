/*
 * Exercises the home screen under Robolectric: toolbar and ad banner, the first-start about
 * dialog, the topic tiles with their dialogs and links, the options menu, and the drawer's items
 * and back handling. start seeds the firstRun flag in the v.razvode preferences before launching,
 * so most tests begin with no startup dialog. Actions are fired through views, dialog buttons or
 * the drawer menu, then the main looper is idled before checking the latest dialog, the next
 * started intent or the latest toast.
 */
package v.razvode

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("v.razvode", Context.MODE_PRIVATE)

    // Starts the home screen; unless firstRun, with the about dialog already seen.
    private fun start(firstRun: Boolean = false): MainActivity {
        // Writing false before setupActivity suppresses the about dialog; with firstRun the stored
        // value is left as it is.
        if (!firstRun) prefs.edit().putBoolean("firstRun", false).commit()
        return Robolectric.setupActivity(MainActivity::class.java)
    }

    /**
     * The latest dialog shown in the whole test, so after a click that opens none it still returns
     * the earlier one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun Dialog.title() = findViewById<TextView>(R.id.alertTitle)!!.text.toString()

    private fun Dialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun click(dialog: AlertDialog, button: Int) {
        // The idle runs whatever the click posted, such as the dismiss and the startActivity for a
        // link, before the caller checks.
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the menu item's action the way a tap reaches the navigation listener; flag 0 asks for
     * no special handling.
     */
    private fun MainActivity.pick(item: Int) =
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)

    private fun MainActivity.drawer() = findViewById<DrawerLayout>(R.id.drawer_layout)

    // Robolectric draws nothing, so the drawer's slide is stepped on by hand, as drawing would.
    private fun MainActivity.drawerOpenAfterSettling(): Boolean {
        // 50 steps of 20 ms give the close animation one second of clock time, each step letting
        // the drawer's computeScroll move it further.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            drawer().computeScroll()
        }
        shadowOf(Looper.getMainLooper()).idle()
        return drawer().isDrawerOpen(GravityCompat.START)
    }

    @Test
    fun startShowsToolbarToggleTilesAndAdBanner() {
        val activity = start()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        assertEquals(activity.getString(R.string.app_name), toolbar.title)
        assertNotNull(toolbar.navigationIcon)
        assertTrue(activity.findViewById<TextView>(R.id.ten).isShown)
        // loadAd sets this text, so it shows the banner was loaded and not only inflated.
        assertEquals("Ad", activity.findViewById<TextView>(R.id.adView).text)
    }

    @Test
    fun aboutDialogShowsOnFirstStartOnly() {
        val activity = start(firstRun = true)
        val about = dialog()
        assertTrue(about.isShowing)
        assertEquals(activity.getString(R.string.app_name), about.title())
        assertEquals(activity.getString(R.string.about_content), about.message())
        // The flag is already false while the first dialog is still open, so the second start
        // below, which leaves the flag alone, shows no new dialog and the latest one stays the
        // same object.
        assertFalse(prefs.getBoolean("firstRun", true))
        click(about, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(about.isShowing)
        // nextStartedActivity takes the intent off the queue, so null means this negative button
        // started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        start(firstRun = true)
        assertSame(about, ShadowDialog.getLatestDialog())
    }

    @Test
    fun eachTileShowsItsDialogAndOpensItsLink() {
        val activity = start()
        // Each tile maps to the name prefix of its strings: for R.id.one the title is passwords,
        // the message passwords_dialog and the link passwords_url.
        val tiles = mapOf(
            R.id.one to "passwords", R.id.two to "post", R.id.three to "social_nets", R.id.hot_water to "clouds",
            R.id.four to "phones", R.id.five to "photos", R.id.six to "automation", R.id.seven to "dating", R.id.eight to "wifi"
        )
        for ((tile, topic) in tiles) {
            // Looks a string up by name at run time; a missing name gives id 0, and getString then
            // throws.
            val text = { suffix: String ->
                activity.getString(activity.resources.getIdentifier(topic + suffix, "string", activity.packageName))
            }
            activity.findViewById<TextView>(tile).performClick()
            val shown = dialog()
            assertEquals(text(""), shown.title())
            assertEquals(text("_dialog"), shown.message())
            click(shown, DialogInterface.BUTTON_NEGATIVE)
            assertFalse(shown.isShowing)
            // Popping the intent here keeps the next tile's check from seeing this one.
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(text("_url"), opened.dataString)
        }
        activity.findViewById<TextView>(R.id.one).performClick()
        // The positive button only closes the dialog: dialog() still returns it, now hidden, and
        // no link is started.
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog().isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun tileTenOpensIpLookup() {
        val activity = start()
        activity.findViewById<TextView>(R.id.ten).performClick()
        // An explicit intent, so the component names the lookup screen's class.
        assertEquals(Main2Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun optionsMenuHoldsSettingsAndHandlesIt() {
        val activity = start()
        val menu = RoboMenu(activity)
        // Both calls return true: the menu is inflated and the settings item is reported as
        // handled.
        assertTrue(activity.onCreateOptionsMenu(menu))
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)))
    }

    @Test
    fun drawerShareAllAppsAndEmailStartTheirIntents() {
        val activity = start()
        activity.pick(R.id.nav_share)
        // Share wraps an ACTION_SEND text intent in a chooser titled with sharevia and also toasts
        // that text.
        var chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.sharevia), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("https://play.google.com/store/apps/details?id=v.razvode", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(activity.getString(R.string.sharevia), ShadowToast.getTextOfLatestToast())

        activity.pick(R.id.nav_all_apps)
        // All apps opens a store search directly, with no chooser.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://search?q=pub:Example+Studio", store.dataString)
        assertEquals(activity.getString(R.string.all_apps), ShadowToast.getTextOfLatestToast())

        activity.pick(R.id.nav_email)
        chooser = shadowOf(activity).nextStartedActivity
        assertEquals(activity.getString(R.string.emailtitle), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertArrayEquals(arrayOf("developer@mail.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(activity.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT))
        // Only the start of the body is fixed; more text follows the emailcontent string.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(activity.getString(R.string.emailcontent)))
        assertEquals(activity.getString(R.string.emailselected), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun drawerAboutShowsAboutDialogAndClosesDrawer() {
        val activity = start()
        // Opening without animation makes the drawer open at once, so only the close has to
        // settle.
        activity.drawer().openDrawer(GravityCompat.START, false)
        activity.pick(R.id.nav_about)
        assertEquals(activity.getString(R.string.about_content), dialog().message())
        // Choosing about also closes the drawer, and that close is animated, so it is checked
        // after settling.
        assertFalse(activity.drawerOpenAfterSettling())
    }

    @Test
    fun drawerExitFinishesOnYesOnly() {
        val activity = start()
        activity.pick(R.id.nav_exit)
        assertEquals(activity.getString(R.string.exittext), dialog().message())
        // No leaves things as they were: the dialog is hidden and the activity keeps running.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog().isShowing)
        assertFalse(activity.isFinishing)
        activity.pick(R.id.nav_exit)
        // A fresh exit dialog is shown first, and its yes button finishes the activity.
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesOpenDrawerFirstThenLeaves() {
        val activity = start()
        activity.drawer().openDrawer(GravityCompat.START, false)
        // The first back only closes the open drawer; the second, with the drawer closed, finishes
        // the activity.
        activity.onBackPressed()
        assertFalse(activity.drawerOpenAfterSettling())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
