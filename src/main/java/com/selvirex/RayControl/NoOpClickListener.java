package com.selvirex.RayControl;

import android.content.DialogInterface;

/**
 * Simple dialog 'click' listener that does nothing.
 * Used in the dialog built in DialogHelper.showRrcDialog().
 *
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {

    /**
     * AlertDialog closes itself after a button click, so nothing else is needed.
     */
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    }
}
