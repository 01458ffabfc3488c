/*
 * Holds one shared info window click listener that ignores every tap on a marker's info window.
 */
package com.elvotia.nanoapp.ui.map

import com.google.android.gms.maps.GoogleMap

internal class EmptyMapListener : GoogleMap.OnInfoWindowClickListener {
    override fun onInfoWindowClick(marker: com.google.android.gms.maps.model.Marker) {
        // Intentionally does nothing
    }

    companion object {
        @JvmField
        val instance = EmptyMapListener()
    }
}
