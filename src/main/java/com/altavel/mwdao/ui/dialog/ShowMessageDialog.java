/*
 * Asks the user whether to go to the upgrade screen. show() builds a two-button dialog with a
 * fixed title, the given message and the given confirm label. Confirm dismisses it and opens
 * UpdateVip only when MobileSecurePayHelper.detectMobile_sp reports true; cancel only dismisses.
 */
package com.altavel.mwdao.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.pay.alipay.MobileSecurePayHelper;
import com.altavel.mwdao.ui.UpdateVip;

public class ShowMessageDialog {

    Activity activty = null;
    private ButtonDialog dialog = null;
    private String message;
    private String confirm;

	RemwordApp mainApp=null;

    public ShowMessageDialog(Activity activty, String message, String confirm,RemwordApp mainApp) {
        this.activty = activty;
        this.message = message;
        this.confirm = confirm;
		this.mainApp=mainApp;
    }

    public void show() {
        // A new dialog is built on each call, and the click handlers read this field, so they
        // dismiss the most recently shown one.
        dialog = new ButtonDialog(activty);
        dialog.setTitle(mainApp.getString(R.string.openledge));
        dialog.setContent(message);
        dialog.setConfirm(confirm, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(activty,mainApp);
                // When this check returns false, nothing more happens after the dialog closes.
                boolean isMobile_spExist = mspHelper.detectMobile_sp();
                if (isMobile_spExist) {
                    Intent uintent = new Intent();
                    uintent.setClass(activty, UpdateVip.class);
                    activty.startActivity(uintent);
                }
            }
        });
        dialog.setCancel(mainApp.getString(R.string.cancel), new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


}
