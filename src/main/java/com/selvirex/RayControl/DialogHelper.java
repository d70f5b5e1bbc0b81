/*
 * Builds each dialog once, on first use with the given context, and stores it in a static field.
 * Later calls reuse it with a fresh title and text. Hiding keeps an instance for reuse, while
 * dismissAll dismisses and drops every instance, so the next call builds a new one from the
 * context passed then. The shared cancel listener sends a cancelled dialog into the registered
 * activity's back handling.
 */
package com.selvirex.RayControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Dialog helper class
 */
public final class DialogHelper {

    /**
     * Set through setActivity and cleared by dismissAll. It is read by the cancel and exit
     * listeners, by showRrcDialog and by hideAlertDialogsOnUi.
     */
    static MainActivity activity = null;
    static AlertDialog infoDialog;
    static AlertDialog failedDialog;
    private static ProgressDialog progressDialog;
    private static AlertDialog licensingDialog;
    private static AlertDialog rrcInfoDialog;


    private static DialogInterface.OnCancelListener cancelListener = new CancelListener();


    /**
     * Hide progress dialog. Keeps dialog instance in memory
     */
    public static void hideProgressDialog() {

        Logger.debug("streamer-dialog", "[hideProgressDialog]");

        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.hide();
        }
    }

    /**
     * Shows alert dialog. Keeps dialog instance in memory
     *
     * @param message additional text appended to the dialog message, may be null
     */
    public static void showFailedDialog(final Activity activity, CharSequence message,
                                        final DialogInterface.OnClickListener retryListener)
    {
        Logger.debug("streamer-dialog", "[showAlertDialog]");

        // The activity and retryListener are used only when the dialog is first built. Later calls
        // keep the original retry listener even if a different one is passed.
        if (failedDialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.s_failed_title);
            builder.setPositiveButton(R.string.retry, retryListener);
            builder.setOnCancelListener(cancelListener);

            LayoutInflater inflater = activity.getLayoutInflater();
            View lay = inflater.inflate(R.layout.dialog_layout, null);
            builder.setView(lay);

            failedDialog = builder.create();
        }

        failedDialog.setTitle(R.string.s_failed_title);
        failedDialog.show();

        // Looked up after show() so that the inflated layout is attached to the dialog by then.
        TextView valueTV = failedDialog.findViewById(R.id.text_view);

        if (message != null) {
            // message must be a String because of the cast. The joined text is parsed as HTML.
            valueTV.setText(Html.fromHtml(activity.getString(R.string.no_wifi_line2)+" "+
                    ((String)message)));
        }
        else
        {
            valueTV.setText(R.string.no_wifi_line2);
        }
    }

    /*
     * RRC information dialog. Features a non-operative "OK" button.
     */
    public static void showRrcDialog (Context context) {

        if (rrcInfoDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setPositiveButton(android.R.string.ok, new NoOpClickListener());

            rrcInfoDialog = builder.create();
        }

        // Needs setActivity to have been called, since activity is used here without a null check.
        // On a large screen with neither touch nor controller enabled, no message is set, so the
        // previous message (or none) is shown.
        if (MainActivity.isScreenLarge() && activity.isTouchEnabled()) {
            rrcInfoDialog.setMessage(activity.getResources().getString(R.string.RRC_tablet_touch));
        }
        else if (MainActivity.isScreenLarge() && MainActivity.isControllerEnabled()) {
            rrcInfoDialog.setMessage(activity.getResources().getString(R.string.RRC_tablet));
        }
        else if (!MainActivity.isScreenLarge()) {
            rrcInfoDialog.setMessage(activity.getResources().getString(R.string.RRC_phone));
        }

        rrcInfoDialog.show();
    }

    public static void showInfoDialog(Context context, int message, CharSequence additionalInfo, DialogInterface.OnClickListener okListener)
    {
        Logger.debug("streamer-dialog", "[showAlertDialog]");

        if (infoDialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Like the retry listener above, okListener is bound only when the dialog is first
            // created.
            builder.setPositiveButton(android.R.string.ok, okListener);
            builder.setOnCancelListener(cancelListener);

            infoDialog = builder.create();
        }

        infoDialog.setTitle(message);
        infoDialog.setMessage(additionalInfo);
        infoDialog.show();
    }

    public static void showProgressDialog(Context context, CharSequence message)
    {
        Logger.debug("streamer-dialog", "[showProgressDialog]");

        if (progressDialog == null)
        {
            // Built with an empty title, indeterminate and cancelable. Later calls hide it if it
            // is showing, replace the message and show it again.
            progressDialog = ProgressDialog.show(context, "", message, true, true);
            progressDialog.setOnCancelListener(cancelListener);
        }
        else
        {
            if (progressDialog.isShowing())
                hideProgressDialog();

            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    public static void setActivity(MainActivity activity) {

        DialogHelper.activity = activity;
    }

    public static void hideAlertDialogsOnUi() {

        if (activity != null) {
            // Posted to the UI thread, so callers on other threads can use it. Does nothing until
            // setActivity has been called.
            activity.runOnUiThread(new HideAlertDialogsTask());
        }
    }

    public static void showLicensingDialog(Context context, CharSequence message)
    {
        Logger.debug("streamer-dialog", "[showAlertDialog]");

        if (licensingDialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setNegativeButton("Exit", new ExitClickListener());
            builder.setNeutralButton("Buy app", new BuyAppClickListener());
            builder.setOnCancelListener(cancelListener);

            licensingDialog = builder.create();
        }

        licensingDialog.setTitle(R.string.licensing_error_title);
        licensingDialog.setMessage(message);
        licensingDialog.show();
    }

    public static void hideLicensingDialog()
    {
        Logger.debug("streamer-dialog", "[hideAlertDialog]");

        if (licensingDialog != null && licensingDialog.isShowing())
        {
            licensingDialog.hide();
        }
    }

    /**
     * After this call, the next show call builds a fresh dialog from the context it is given.
     */
    public static void dismissAll()
    {
        Logger.debug("streamer-dialog", "[dismissProgressDialog]");

        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        Logger.debug("streamer-dialog", "[dismissAlertDialog]");

        if (infoDialog != null)
        {
            infoDialog.dismiss();
            infoDialog = null;
        }

        if (failedDialog != null)
        {
            failedDialog.dismiss();
            failedDialog = null;
        }

        Logger.debug("streamer-dialog", "[dismissAlertDialog]");

        if (licensingDialog != null)
        {
            licensingDialog.dismiss();
            licensingDialog = null;
        }

        if (rrcInfoDialog != null)
        {
            rrcInfoDialog.dismiss();
            rrcInfoDialog = null;
        }

        // With activity cleared, the cancel and exit listeners stop forwarding back presses until
        // setActivity is called again.
        activity = null;
    }




}
