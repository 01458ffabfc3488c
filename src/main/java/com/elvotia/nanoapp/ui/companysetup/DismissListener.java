/*
 * Dialog button listener that only dismisses its dialog. It holds no state, so one static instance
 * is shared.
 */
package com.elvotia.nanoapp.ui.companysetup;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
   public static final DismissListener instance = new DismissListener();

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
