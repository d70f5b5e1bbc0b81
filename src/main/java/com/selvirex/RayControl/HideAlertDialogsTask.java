/*
 * Runnable that DialogHelper.hideAlertDialogsOnUi posts to the UI thread. It hides, without
 * destroying, whichever of the info and failure dialogs is showing, so both can be shown again
 * later.
 */
package com.selvirex.RayControl;

/**
 * Task that hides the info and failure alert dialogs.
 */
final class HideAlertDialogsTask implements Runnable {

    @Override
    public final void run() {
        Logger.debug("streamer-dialog", "[hideAlertDialog]");

        if (DialogHelper.infoDialog != null && DialogHelper.infoDialog.isShowing())
        {
            DialogHelper.infoDialog.hide();
        }

        if (DialogHelper.failedDialog != null && DialogHelper.failedDialog.isShowing())
        {
            DialogHelper.failedDialog.hide();
        }

    }
}
