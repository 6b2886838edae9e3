/*
 * Looks up an IP address the user types with the ipstack web service and shows the returned
 * location details in a text view. onCreate restores the last address from shared preferences,
 * shows an info dialog and wires the button. A tap with non-empty text and a network present
 * starts callGetString and saves the text. callGetString sends the request asynchronously through
 * OkHttp and parses the JSON body with Gson into JSONmodel. It then hands the text building to the
 * UI thread, since views may only be touched there. HTML or malformed answers leave the screen
 * unchanged.
 */
package v.razvode

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.EditText
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import kotlinx.android.synthetic.main.activity_main2.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import v.razvode.json_model.JSONmodel

class Main2Activity : AppCompatActivity() {

    var prefs: SharedPreferences? = null
    /**
     * Name of the private preferences file that onCreate reads the saved address from and that the
     * button writes it back to.
     */
    val PREFS_FILENAME = "ip.prefs"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



        // The file holds the last address under "ip_address".
        val prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE)
        // The empty-string default leaves the field empty on a first start. The value goes into
        // the field only at the end of onCreate, once the layout exists.
        val savedText = prefs.getString("ip_address", "")

        // This must run before any view of activity_main2, such as ipdetectbutton or iptext, is
        // touched, or the synthetic properties would find no view.
        setContentView(R.layout.activity_main2)

        var conMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var netInfo = conMgr.activeNetworkInfo
        // Connectivity is read once here, so the button below keeps using the state from when the
        // activity was created. No active network counts as unavailable.
        val isNetAvailable = if (netInfo == null) false else netInfo.isConnectedOrConnecting

        val titleDialog: String = getString(R.string.ip)
        val messageDialog: String = getString(R.string.ip_dialog)
        val urlString : String = getString(R.string.ip_url)


        // The dialog is shown each time onCreate runs, before the user can use the button.
        alertDialogFunction(titleDialog, messageDialog, urlString)

        ipdetectbutton.setOnClickListener {
            // With empty text or no network the tap does nothing, so nothing is sent and nothing
            // is saved.
            if (iptext.text.toString() != "" && isNetAvailable) {

                callGetString(findViewById<EditText>(R.id.iptext).text.toString())


                // The address is saved right after the request is queued, not after it succeeds,
                // so an address that gets no answer is still restored next time.
                val editor = prefs.edit()
                editor.putString("ip_address", iptext.text.toString())
                editor.apply()
            }
        }
        iptext.setText(savedText)
    }


    /**
     * Builds and shows a cancelable dialog with the given title and message. The positive button
     * only closes it; the negative one closes it and opens urlString in a browser when that string
     * is not empty.
     */
    private fun alertDialogFunction(titleDialog: String, messageDialog: String, urlString : String) {
        val dialog = AlertDialog.Builder(this, R.style.PopUpTheme)
        dialog.setCancelable(true)
        dialog.setTitle(titleDialog)
        dialog.setMessage(messageDialog).setCancelable(true).setPositiveButton(getString(R.string.ok)) { poppedDialog, _ ->
                poppedDialog.cancel()
            }.setNegativeButton(getString(R.string.precize)) { poppedDialog, _ ->
                poppedDialog.cancel()
                // An empty urlString skips starting the browser, so the negative button then acts
                // like the positive one.
                if (urlString.isNotEmpty()) {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(urlString)
                    startActivity(browserIntent)
                }
            }
        val pop = dialog.create()
        pop.show()
        // The buttons are fetched only after show(), since the dialog creates its button views
        // when it is shown. Both get white text and a tinted background.
        val nbutton = pop.getButton(DialogInterface.BUTTON_NEGATIVE)
        nbutton.setTextColor(Color.WHITE)
        nbutton.background.setColorFilter(-0xC0AE4B, PorterDuff.Mode.MULTIPLY)
        val pbutton = pop.getButton(DialogInterface.BUTTON_POSITIVE)
        pbutton.background.setColorFilter(-0xC0AE4B, PorterDuff.Mode.MULTIPLY)
        pbutton.setTextColor(Color.WHITE)
        pop.setCanceledOnTouchOutside(true)
        pop.setCancelable(true)

        // Passing 0 for both animations asks for no transition animation for this activity.
        overridePendingTransition(0, 0)

    }






    fun callGetString(ip: String) {

        // A new client is created on every call.
        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
            .url("http://api.ipstack.com/" + ip + "?access_key=YOUR_IPSTACK_ACCESS_KEY")
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                val responseData: String
                try {
                    // The body is read fully into one string; string() consumes the body, so it
                    // can be read only once.
                    responseData = response.body()!!.string()
                } catch (e: JSONException) {
                    return
                }

                // Gson throws JsonSyntaxException for a body that is not valid JSON or does not
                // fit JSONmodel; it is caught below and nothing is shown.
                try {
                    // Responses starting with "<" are HTML error pages, not JSON
                    if (!responseData.startsWith("<")) {
                        val gson = Gson()
                        // Logs the raw body at verbose level under the tag LOG_TAG.
                        Log.v("LOG_TAG", responseData)
                        // An empty body parses to null, and is ignored as an HTML page is.
                        val mMineEntity = gson.fromJson(responseData, JSONmodel::class.java) ?: return
                        Log.v("LOG_TAG", mMineEntity.region_name +"\n"+mMineEntity.city)


                        // This callback runs off the main thread, so the view is updated through
                        // runOnUiThread; the extra thread only posts that work.
                        Thread(Runnable {
                            // Something that we want to be done on the UI thread
                            runOnUiThread {
                                // When the response has no languages, or no location part (the
                                // service's error answer), the two language lines are left out.
                                // Otherwise firstOrNull() keeps an empty list from
                                // throwing, and the text shows "null" for the name and native
                                // fields.
                                if(mMineEntity.location?.languages==null) {
                                    // Without a location part, the safe calls make capital and
                                    // calling code appear as the text null.
                                    textView3.text = getString(R.string.ip_addres)+mMineEntity.ip+"\n"+
                                            getString(R.string.type_ip) + mMineEntity.type+ "\n" +
                                            getString(R.string.continent_code) + mMineEntity.continent_code + "\n" +
                                            getString(R.string.name_continent) + mMineEntity.continent_name + "\n" +
                                            getString(R.string.country_code) + mMineEntity.country_code + "\n" +
                                            getString(R.string.country_name) + mMineEntity.country_name + "\n" +
                                            getString(R.string.region_code) + mMineEntity.region_code + "\n" +
                                            getString(R.string.region_name) + mMineEntity.region_name + "\n" +
                                            getString(R.string.city) + mMineEntity.city + "\n" +
                                            getString(R.string.zip) + mMineEntity.zip + "\n" +
                                            getString(R.string.shirota) + mMineEntity.latitude + "\n" +
                                            getString(R.string.dolgota) + mMineEntity.longitude + "\n" +
                                            getString(R.string.capital) + mMineEntity.location?.capital + "\n" +
                                            getString(R.string.telephone_code) + mMineEntity.location?.calling_code
                                }
                                else {
                                    // Reaching this branch means location and its languages are
                                    // both non-null, so they are read without safe calls and the
                                    // two language lines are added.
                                    textView3.text = getString(R.string.ip_addres)+mMineEntity.ip+"\n"+
                                            getString(R.string.type_ip) + mMineEntity.type+ "\n" +
                                            getString(R.string.continent_code) + mMineEntity.continent_code + "\n" +
                                            getString(R.string.name_continent) + mMineEntity.continent_name + "\n" +
                                            getString(R.string.country_code) + mMineEntity.country_code + "\n" +
                                            getString(R.string.country_name) + mMineEntity.country_name + "\n" +
                                            getString(R.string.region_code) + mMineEntity.region_code + "\n" +
                                            getString(R.string.region_name) + mMineEntity.region_name + "\n" +
                                            getString(R.string.city) + mMineEntity.city + "\n" +
                                            getString(R.string.zip) + mMineEntity.zip + "\n" +
                                            getString(R.string.shirota) + mMineEntity.latitude + "\n" +
                                            getString(R.string.dolgota) + mMineEntity.longitude + "\n" +
                                            getString(R.string.capital) + mMineEntity.location.capital + "\n" +
                                            getString(R.string.telephone_code) + mMineEntity.location.calling_code+"\n" +
                                            getString(R.string.lenguich)+ mMineEntity.location.languages.firstOrNull()?.name+"\n" +
                                            getString(R.string.native_lang) + mMineEntity.location.languages.firstOrNull()?.native

                                }
                            }
                        }).start()
                    }
                } catch (e: JsonSyntaxException) {
                    // A malformed answer only prints the stack trace, and textView3 keeps its
                    // previous text.
                    e.printStackTrace()
                }

            }


        })
    }

}
