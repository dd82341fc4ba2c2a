/*
 * Shows the setup tips as a plain alert with a title, a message and an OK button.
 */
package com.welrerio.wifi.Common;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.PIX01.blev2.R;

/**
 * Tips for a device that the add screen does not find.
 */
public class SetupHelpDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so a tap on it only dismisses the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.setup_help_title)
                .setMessage(R.string.setup_help_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
