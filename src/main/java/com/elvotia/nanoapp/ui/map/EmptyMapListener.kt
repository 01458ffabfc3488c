package com.elvotia.nanoapp.ui.map

import com.google.android.gms.maps.GoogleMap

/**
 * This holds no state, so one shared instance serves every caller and ignores every event.
 */
internal class EmptyMapListener : GoogleMap.a {
    override fun a(mapObject: com.google.android.gms.maps.model.c_2) {
        // Intentionally does nothing
    }

    companion object {
        @JvmField
        val instance = EmptyMapListener()
    }
}
