/*
 * Builds an alert dialog with fixed text and dismisses it whenever the fragment pauses, so the
 * dialog never outlives its host going to the background.
 */
package com.dorretia.imikorg;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class CustomDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("タイトル")
                .setMessage("メッセージ")
                .create();
    }

    @Override
    public void onPause() {

        super.onPause();

        // dismiss
        dismiss();

    }
}
