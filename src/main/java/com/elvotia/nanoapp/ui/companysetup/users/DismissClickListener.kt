/*
 * Dismisses the dialog it is clicked in; the delete confirmation's negative button uses it.
 */
package com.elvotia.nanoapp.ui.companysetup.users

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
