package com.elvotia.nanoapp.ui.map

import e.a.a.d_2

/**
 * This holds no state, so one shared instance can dismiss any dialog it is handed.
 */
internal class DismissDialogAction : (d_2) -> Unit {
    override fun invoke(dialog: d_2) {
        dismissDialog(dialog)
    }

    private fun dismissDialog(dialog: d_2) {
        dialog.dismiss()
    }

    companion object {
        @JvmField
        val instance = DismissDialogAction()
    }
}
