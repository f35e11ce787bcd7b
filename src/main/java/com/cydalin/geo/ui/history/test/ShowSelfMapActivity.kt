/*
 * A test screen that hosts one fragment, which shows the places saved in the drive location
 * database on a map and steps through them with a seek bar. The map loads asynchronously; once it
 * is ready, the places are read off the main thread and handed back to the UI thread for
 * HistoryMapHolder to draw.
 */
package com.cydalin.geo.ui.history.test

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import app.util.BackgroundExecutor
import com.cydalin.geo.R
import com.cydalin.geo.core.drive.bean.DriveLocationDatabase
import com.cydalin.geo.ui.BaseActivity
import com.google.android.gms.maps.SupportMapFragment

/**
 * Test screen, opened by a long press on SOS while recorded logs are replayed: the places this
 * device recorded, on the map, stepped through with the seek bar.
 */
class ShowSelfMapActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_container_activity)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, ShowSelfMapFragment()).commitNow()
        }
    }
}

class ShowSelfMapFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_show_self_map, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val holder = HistoryMapHolder(this, view)
        val seekBar = view.findViewById<SeekBar>(R.id.seekbar)
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map ->
            holder.onMapReady(map)
            BackgroundExecutor.runInBackground {
                // The database read runs on a background thread; view.post brings the result back
                // to the UI thread.
                val places = DriveLocationDatabase.getDb(view.context).locationDao().getAll()
                view.post {
                    holder.showPlaces(places)
                    // Progress then indexes the places: 5 places give max 4, and an empty list
                    // gives 0 instead of -1.
                    seekBar.max = maxOf(places.size - 1, 0)
                }
            }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Each progress change, from the user or from code, is forwarded to the holder.
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = holder.updateProgress(progress)
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }
}
