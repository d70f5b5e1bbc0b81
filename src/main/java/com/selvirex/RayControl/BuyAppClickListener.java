package com.selvirex.RayControl;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class BuyAppClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {

        // Opens this app's page in the store on the registered activity, then closes the dialog.
        if (DialogHelper.activity != null)
            DialogHelper.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + DialogHelper.activity.getPackageName())));

        dialog.dismiss();
    }
}
