/*
 * Lets the user pick an address and returns it to the caller. On start it reverse-geocodes the
 * current location into up to ten nearby addresses. Typing in the title field searches by name for
 * up to five, and clearing the field goes back to the nearby list. Every Geocoder call runs
 * through BackgroundExecutor, and results are copied into addressList on the UI thread, where
 * ItemAdapter reads them. Tapping a row finishes with RESULT_OK and the chosen Address under the
 * "address" extra.
 */
package com.cydalin.geo.ui.geofence

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.location.AndroidLocationHelper
import app.log.KLog
import app.util.BackgroundExecutor
import app.util.LocationConverter
import com.google.android.gms.maps.model.LatLng
import com.cydalin.geo.R
import com.cydalin.geo.core.LocationUploader
import com.cydalin.geo.ui.BaseBackActivity
import java.util.Locale

class GeofenceAddressActivity : BaseBackActivity() {
   /**
    * Both geocoder and latLng are set in onCreate before the first lookup; reading them earlier
    * throws.
    */
   private lateinit var geocoder:Geocoder
   private lateinit var latLng:LatLng
    /**
     * Wraps the lambda in AfterTextChangedWatcher so only the finished text of each edit reaches
     * the caller.
     */
    fun EditText.addAfterTextChangedListener(afterTextChanged: (String) -> Unit) {
        addTextChangedListener(AfterTextChangedWatcher(afterTextChanged))
    }
    /**
     * A latitude of exactly 0.0 is taken as no usable fix, and LocationUploader's lastLatLng is
     * used instead.
     */
    fun getCurrentLocation():LatLng{
        val location = AndroidLocationHelper.getBestLastKnownLocation(getContext())
        if (location == null || location.latitude == 0.0) {
            return LocationUploader.getInstanceLazy().lastLatLng
        }
        return LatLng(location.latitude, location.longitude)
    }
    /**
     * When LocationConverter.offsetEnabled is set, the point is replaced by the pair
     * LocationConverter.gcjCoordinates returns, with index 0 as latitude and index 1 as longitude.
     * Otherwise a new LatLng with the same values is returned.
     */
    fun transformLatLng(latLng: LatLng): LatLng {
        var lat = latLng.latitude
        var lng = latLng.longitude
        if (LocationConverter.offsetEnabled) {
            val coord = LocationConverter.gcjCoordinates(lat, lng)
            KLog.info("getTransformLatLng = " + latLng.latitude + "," + latLng.longitude + " " + coord[0] + "," + coord[1])
            lat = coord[0]
            lng = coord[1]
        }
        return LatLng(lat, lng)
    }


    /**
     * Shared between the background lookups and the adapter. It is only changed inside
     * runOnUiThread blocks, so the adapter always reads it on the UI thread.
     */
    private val addressList = ArrayList<Address>()
    /**
     * Skipped when latitude is 0.0, the same no-fix value getCurrentLocation guards against. A
     * failed lookup is only logged and leaves the list unchanged. An empty result clears the list
     * without showing the no-results label.
     */
    private fun reverseGeocodeLatLng() {
        if (latLng.latitude != 0.0) {
            BackgroundExecutor.runInBackground() {
                //通过经纬度定位到地点
                try {
                    // Asks for at most ten addresses near the point; this call blocks, which is
                    // why it runs off the UI thread.
                    val result = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 10)
                    KLog.info("getFromLocation=$result $latLng")
                    runOnUiThread {
                        findViewById<TextView>(R.id.text_address_title).setText(R.string.geofence_address_nearby_result)
                        findViewById<TextView>(R.id.none_search_results).visibility = TextView.GONE
                        addressList.clear()
                        if (null != result) {
                            addressList.addAll(result)
                        }
                        findViewById<RecyclerView>(R.id.notify_recycle_view).adapter?.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    KLog.error("exception:$e")
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_geo_address

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBaseView()
        findViewById<ImageView>(R.id.image_back_search).setOnClickListener {
            finish()
        }
        // The position is converted once here, so both the first lookup and later empty-field
        // lookups use the converted point.
        latLng = getCurrentLocation()
        latLng = transformLatLng(latLng)
        findViewById<RecyclerView>(R.id.notify_recycle_view).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.notify_recycle_view).adapter = ItemAdapter()
        // Created with the default locale, so addresses are requested in the device language.
        geocoder = Geocoder(getContext(), Locale.getDefault())
        // Runs after every edit. An empty field returns to the nearby list, and any other text
        // starts a new name search.
        findViewById<EditText>(R.id.text_title).addAfterTextChangedListener {
            if (it.isEmpty()) {
                reverseGeocodeLatLng()
            } else {
                BackgroundExecutor.runInBackground() {
                    try {
                        // At most five matches for the typed text.
                        val result = geocoder.getFromLocationName(it, 5)
                        KLog.info("getFromLocationName=$result")
                        runOnUiThread {
                            findViewById<TextView>(R.id.text_address_title).setText(R.string.geofence_address_search_result)
                            findViewById<TextView>(R.id.none_search_results).visibility =
                                if (result.isNullOrEmpty()) TextView.VISIBLE else TextView.GONE
                            addressList.clear()
                            if (result != null) {
                                addressList.addAll(result)
                            }
                            findViewById<RecyclerView>(R.id.notify_recycle_view).adapter?.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        KLog.error("exception:$e")
                        // On failure the list is emptied and the no-results label shown, the same
                        // as a search that found nothing.
                        runOnUiThread {
                            findViewById<TextView>(R.id.text_address_title).setText(R.string.geofence_address_search_result)
                            findViewById<TextView>(R.id.none_search_results).visibility = TextView.VISIBLE
                            addressList.clear()
                            findViewById<RecyclerView>(R.id.notify_recycle_view).adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }

        // Fills the list with nearby addresses before the user types anything.
        reverseGeocodeLatLng()

    }


    class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val nameView: TextView = mView.findViewById(R.id.text_name)
        val detailView: TextView = mView.findViewById(R.id.text_detail)
        val lineView: View = mView.findViewById(R.id.line_view)
    }

    /**
     * Inner so it can read addressList and finish the activity when a row is picked.
     */
    inner class ItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_address_list, parent, false)
            return ItemViewHolder(view)
        }

        override fun getItemCount(): Int {
            return addressList.size
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val address = addressList[position]
            holder.nameView.text = address.featureName
            holder.detailView.text = address.getAddressLine(0)
            // Returns the whole Address as a parcelable extra, then closes the screen.
            holder.itemView.setOnClickListener {
                val intent = Intent()
                intent.putExtra("address",address)
                setResult(RESULT_OK,intent)
                finish()
            }
            // The divider line is hidden on the first row so lines appear only between rows.
            holder.lineView.visibility = if (position==0)View.GONE else View.VISIBLE
        }
    }


    /**
     * Only afterTextChanged forwards anything, passing the whole current text as a String.
     */
    class AfterTextChangedWatcher(private val callback: (str: String) -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            callback.invoke(s.toString())
        }
    }
}
