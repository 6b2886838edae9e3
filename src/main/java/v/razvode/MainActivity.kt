/*
 * Shows the main screen: a set of topic buttons, each opening a styled dialog whose second button
 * can open a topic URL in a browser, plus a navigation drawer for sharing, emailing, listing apps,
 * the about text and exiting. onCreate sets things up in order: the layout and toolbar, then a
 * first-run check that shows the about dialog once, then the click listeners, the drawer toggle
 * and a banner ad. Topic buttons and the about entry all go through alertDialogFunction. The exit
 * dialog repeats the same button styling inline. The first-run flag is kept in a private
 * SharedPreferences file.
 */
package v.razvode

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    // Assigned in onCreate after setContentView. Reading it before that throws because it is
    // lateinit.
    lateinit var mAdView: AdView

    // Null until onCreate assigns it, which happens before the non-null assertions below use it.
    var prefs: SharedPreferences? = null
    val PREFS_FILENAME = "v.razvode"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        prefs = this.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE)
        // A missing key reads as true, so a fresh install counts as the first run. The flag is
        // stored as false before the dialog opens, so the about text appears only once even if the
        // user leaves without closing it.
        if (prefs!!.getBoolean("firstRun", true)) {
            val editor = prefs!!.edit()
            editor.putBoolean("firstRun", false)
            editor.apply()
            // aboutApp passes an empty URL, so that dialog's second button only closes it.
            aboutApp()
        }
        // Each topic button passes three string resources: title, dialog body and URL. The view
        // references come from the synthetic import of the activity_main layout.
        one.setOnClickListener {
            alertDialogFunction(getString(R.string.passwords), getString(R.string.passwords_dialog), getString(R.string.passwords_url))
        }
        two.setOnClickListener {
            alertDialogFunction(getString(R.string.post), getString(R.string.post_dialog), getString(R.string.post_url))
        }
        three.setOnClickListener {
            alertDialogFunction(getString(R.string.social_nets), getString(R.string.social_nets_dialog), getString(R.string.social_nets_url))
        }
        hot_water.setOnClickListener {
            alertDialogFunction(getString(R.string.clouds), getString(R.string.clouds_dialog), getString(R.string.clouds_url))
        }
        four.setOnClickListener {
            alertDialogFunction(getString(R.string.phones), getString(R.string.phones_dialog), getString(R.string.phones_url))
        }
        five.setOnClickListener {
            alertDialogFunction(getString(R.string.photos), getString(R.string.photos_dialog), getString(R.string.photos_url))
        }
        six.setOnClickListener {
            alertDialogFunction(getString(R.string.automation), getString(R.string.automation_dialog), getString(R.string.automation_url))
        }
        seven.setOnClickListener {
            alertDialogFunction(getString(R.string.dating), getString(R.string.dating_dialog), getString(R.string.dating_url))
        }
        eight.setOnClickListener {
            alertDialogFunction(getString(R.string.wifi), getString(R.string.wifi_dialog), getString(R.string.wifi_url))
        }
        // This button opens Main2Activity instead of a dialog.
        ten.setOnClickListener {
            startActivity(Intent(this, Main2Activity::class.java))
        }
        // The toggle links the drawer to the toolbar's navigation icon. syncState, called after
        // the listener is added, makes the icon match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        // Drawer item clicks are handled by onNavigationItemSelected in this activity.
        nav_view.setNavigationItemSelectedListener(this)
        // The SDK is initialised before the ad request below is loaded.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }


    private fun aboutApp() {
        alertDialogFunction(getString(R.string.app_name), getString(R.string.about_content), "")
    }


    
    // Shows the toast first, then asks the system to open the market search URI with ACTION_VIEW.
    private fun allApps() {
        val all_apps_toast = getString(R.string.all_apps)
        toastFunction(all_apps_toast)
        val uri = Uri.parse("market://search?q=pub:Example+Studio")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun toastFunction(message: String) {
        val duration = Toast.LENGTH_SHORT
        val toast = Toast.makeText(this, message, duration)
        toast.show()
    }

    // Both buttons cancel the dialog. Only the negative button can leave the screen, and only when
    // url_string is non-empty. For example, aboutApp passes "", so its length is 0 and no intent
    // is started.
    private fun alertDialogFunction(title_dialog: String, message_dialog: String, url_string: String) {
        val builder = AlertDialog.Builder(this@MainActivity, R.style.PopUpTheme)
        builder.setCancelable(true)
        builder.setTitle(title_dialog)
        builder.setMessage(message_dialog).setCancelable(true)
            .setPositiveButton(getString(R.string.ok)) { dialogInterface, i -> dialogInterface.cancel() }
            .setNegativeButton(getString(R.string.precize)) { dialogInterface, i ->
                dialogInterface.cancel()
                if (url_string.length != 0) {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(url_string)
                    startActivity(browserIntent)
                }
            }
        val alertDialog = builder.create()
        // The buttons are created when the dialog is shown, so getButton has to come after show().
        alertDialog.show()
        val nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        nbutton.setTextColor(Color.WHITE)
        // MULTIPLY tints the existing button background with this colour and keeps its shape. The
        // positive button below gets the same tint and white text.
        nbutton.background.setColorFilter(-0xc0ae4b, PorterDuff.Mode.MULTIPLY)
        val pbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        pbutton.background.setColorFilter(-0xc0ae4b, PorterDuff.Mode.MULTIPLY)
        pbutton.setTextColor(Color.WHITE)
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setCancelable(true)
        overridePendingTransition(0, 0)
    }

    // With the drawer open, Back only closes it, and a second press takes the normal Back path.
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId
        // Returning true marks the settings item as handled, so the superclass never sees it.
        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId
        
        // Any item, matched or not, falls through to closing the drawer at the end.
        when (id) {
            R.id.nav_share -> {
                // Sends plain text with the app name as subject and its store page link as body,
                // shown through a chooser. The toast is shown right after the chooser is started.
                val sharingIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.app_name))
                    putExtra(Intent.EXTRA_TEXT,  "https://play.google.com/store/apps/details?id=v.razvode")
                }
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.sharevia)))
                
                val shareviaToast = getString(R.string.sharevia)
                toastFunction(shareviaToast)
            }
            
            R.id.nav_all_apps -> allApps()

            R.id.nav_about -> aboutApp()

            // The type set here is replaced by the assignment further down, so the email MIME type
            // is the one that takes effect.
            R.id.nav_email -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/html"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("developer@mail.example"))
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(R.string.app_name)
                )
                // The body is built as emailcontent, a space, app_name, then " app". For example,
                // a content of "Feedback on" and a name of "X" gives "Feedback on X app".
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.emailcontent) + " " + getString(R.string.app_name) + " app")
                intent.type = "vnd.android.cursor.dir/email"
                startActivity(Intent.createChooser(intent, getString(R.string.emailtitle)))
                val emailSelected = getString(R.string.emailselected)
                toastFunction(emailSelected)
                overridePendingTransition(0, 0)
            }
            // Asks for confirmation. Yes cancels the dialog and calls finish(), which ends this
            // activity only. No just closes the dialog.
            R.id.nav_exit -> {
                val builder1 = AlertDialog.Builder(this@MainActivity, R.style.PopUpTheme)
                builder1.setCancelable(true)
                builder1.setTitle(getString(R.string.appexit))
                builder1.setMessage(getString(R.string.exittext)).setCancelable(true)
                        .setPositiveButton(getString(R.string.yes)) { dialogInterface, i ->
                            dialogInterface.cancel()
                            finish()
                        }
                        .setNegativeButton(getString(R.string.no)) { dialogInterface, i -> dialogInterface.cancel() }
                val mydialog = builder1.create()
                // As in alertDialogFunction, show() must come first so that getButton returns the
                // created buttons for tinting.
                mydialog.show()
                val nbutton = mydialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                nbutton.setTextColor(Color.WHITE)
                nbutton.background.setColorFilter(-0xc0ae4b, PorterDuff.Mode.MULTIPLY)
                val pbutton = mydialog.getButton(DialogInterface.BUTTON_POSITIVE)
                pbutton.background.setColorFilter(-0xc0ae4b, PorterDuff.Mode.MULTIPLY)
                pbutton.setTextColor(Color.WHITE)
                mydialog.setCanceledOnTouchOutside(true)
                mydialog.setCancelable(true)
                overridePendingTransition(0, 0)
            }
        }
        // Runs after every branch, so the drawer closes whichever item was chosen. Returning true
        // shows the item as selected.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
}
