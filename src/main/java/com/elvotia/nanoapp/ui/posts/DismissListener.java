/*
 * Shared dialog button listener that only dismisses the dialog, used for the delete confirmation's
 * negative button.
 */
package com.elvotia.nanoapp.ui.posts;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
