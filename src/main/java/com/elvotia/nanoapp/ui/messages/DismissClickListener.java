/*
 * Dialog click handler that only dismisses the dialog. Its single shared instance is the negative
 * button of the message-delete confirmation.
 */
package com.elvotia.nanoapp.ui.messages;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener DISMISS_LISTENER = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
