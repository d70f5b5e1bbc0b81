/*
 * Dialog button listener that ignores which button was pressed and runs the activity's doCheck on
 * every click.
 */
package com.selvirex.RayControl;

import android.content.DialogInterface;

final class CheckClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;


    CheckClickListener (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {

        activity.doCheck();
    }
}
