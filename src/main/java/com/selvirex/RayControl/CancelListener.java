package com.selvirex.RayControl;

import android.content.DialogInterface;

/**
 * Forwards dialog cancellation to the activity's back handling.
 */
final class CancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {

        // Back is forwarded only when an activity is registered, but the dialog always closes.
        if (DialogHelper.activity != null)
            DialogHelper.activity.onBackPressed();

        dialog.dismiss();
    }
}
