/*
 * Dialog button handler that only dismisses its dialog. One shared static instance is reused, for
 * example by the delete confirmation.
 */
package com.elvotia.nanoapp.ui.posts;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    public static final DismissDialogListener dismissListener = new DismissDialogListener();

    DismissDialogListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
