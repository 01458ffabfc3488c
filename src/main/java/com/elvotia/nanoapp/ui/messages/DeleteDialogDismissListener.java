/*
 * Negative-button handler for the delete-message confirmation. It only dismisses the dialog, and
 * it holds no state, so one shared INSTANCE serves every dialog.
 */
package com.elvotia.nanoapp.ui.messages;

import android.content.DialogInterface;

final class DeleteDialogDismissListener implements DialogInterface.OnClickListener {
    public static final DeleteDialogDismissListener INSTANCE = new DeleteDialogDismissListener();

    DeleteDialogDismissListener() {
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
