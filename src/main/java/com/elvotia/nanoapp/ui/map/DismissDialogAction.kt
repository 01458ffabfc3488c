/*
 * Holds one shared MaterialDialog button action that simply dismisses the dialog it is given.
 */
package com.elvotia.nanoapp.ui.map

import com.afollestad.materialdialogs.MaterialDialog

internal class DismissDialogAction : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dismissDialog(dialog)
    }

    private fun dismissDialog(dialog: MaterialDialog) {
        dialog.dismiss()
    }

    companion object {
        @JvmField
        val instance = DismissDialogAction()
    }
}
