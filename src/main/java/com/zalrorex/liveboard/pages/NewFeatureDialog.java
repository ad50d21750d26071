/*
 * Shows the dialog_new_feature layout in an AlertDialog whose single button has no listener and so
 * only dismisses it.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;

public class NewFeatureDialog extends DialogFragment {

    public static NewFeatureDialog newInstance() {
        return new NewFeatureDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View tempDialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_feature, null);

        // The resource padding is applied to the left, top and right of the custom view; the
        // bottom is set to zero.
        int padding = getResources().getDimensionPixelOffset(R.dimen.padding_dialog);
        return new AlertDialog.Builder(getContext())
                .setView(tempDialogView, padding, padding, padding, 0)
                .setPositiveButton(R.string.new_feature_dialog_button, null)
                .create();
    }
}
