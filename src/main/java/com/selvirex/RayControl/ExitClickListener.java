/*
 * Exit button handler for the licensing dialog: runs the activity's back handling when an activity
 * is registered, then dismisses the dialog.
 */
package com.selvirex.RayControl;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {

        if (DialogHelper.activity != null)
            DialogHelper.activity.onBackPressed();

        dialog.dismiss();
    }
}
