/*
 * Negative-button handler for the leave-chat confirmation. It only dismisses the dialog, so a
 * single stateless INSTANCE is shared.
 */
package com.elvotia.nanoapp.ui.messages;

import android.content.DialogInterface;

final class LeaveDialogDismissListener implements DialogInterface.OnClickListener {
    public static final LeaveDialogDismissListener INSTANCE = new LeaveDialogDismissListener();

    LeaveDialogDismissListener() {
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }
}
