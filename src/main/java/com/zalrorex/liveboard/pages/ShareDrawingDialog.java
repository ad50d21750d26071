/*
 * Lets the user choose to share a drawing either as an image or as a drawing file, starting from
 * the choice saved last time. The drawing id travels in the fragment arguments. On OK, the choice
 * is saved as index 0 for image or 1 for file, and the matching listener method is called with the
 * id. The listener is the parent fragment if there is one, otherwise the activity.
 */
package com.zalrorex.liveboard.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.util.Preferences;

public class ShareDrawingDialog extends DialogFragment {

    /**
     * Argument key written by newInstance and read when OK is pressed.
     */
    public static final String ARG_SHARED_DRAWING_ID = "arg.shared_drawing_id";

    private Listener mListener;

    public static ShareDrawingDialog newInstance(int drawingId) {
        ShareDrawingDialog dialog = new ShareDrawingDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_SHARED_DRAWING_ID, drawingId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Whichever host is chosen must implement Listener, or this cast throws a
        // ClassCastException.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pick_drawing_file_type, null);
        // The root of the inflated layout is the RadioGroup itself.
        final RadioGroup radioGroup = (RadioGroup) view;
        // The saved choice defaults to 0 (image) when nothing has been stored yet.
        int index = Preferences.SHARE_FILE_CHECKBOX_INDEX.get(getContext(), 0);

        RadioButton shareDrawingRadioButton = (RadioButton) radioGroup.findViewById(R.id.drawing_as_file_radio_button);
        // The file-extension string fills the placeholder in the hint format, producing the label
        // for the file option.
        String shareDrawingTitle = String.format(getString(R.string.drawing_as_file_hint), getString(R.string.drawing_file_extension));
        shareDrawingRadioButton.setText(shareDrawingTitle);

        // Only a stored 1 preselects the file option; 0 or any other value preselects the image
        // option.
        switch (index) {
            case 1:
                radioGroup.check(R.id.drawing_as_file_radio_button);
                break;
            case 0:
            default:
                radioGroup.check(R.id.drawing_as_image_radio_button);
                break;
        }

        int padding = getResources().getDimensionPixelOffset(R.dimen.padding_dialog);
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_title_share_drawing)
                .setView(view, padding, padding, padding, padding)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int drawingId = getArguments().getInt(ARG_SHARED_DRAWING_ID);
                        // Only the image button takes the first branch; the file button or any
                        // other checked id saves 1 and shares the drawing file.
                        switch (radioGroup.getCheckedRadioButtonId()) {
                            case R.id.drawing_as_image_radio_button:
                                // The choice is saved before the callback so the next dialog
                                // preselects the same option.
                                Preferences.SHARE_FILE_CHECKBOX_INDEX.set(getContext(), 0);
                                mListener.onShareImageFile(drawingId);
                                break;
                            default:
                                Preferences.SHARE_FILE_CHECKBOX_INDEX.set(getContext(), 1);
                                mListener.onShareDrawing(drawingId);
                                break;
                        }
                    }
                })
                .create();
    }

    /**
     * Implemented by the host that onAttach resolves; exactly one of the two methods is called per
     * OK press.
     */
    public interface Listener {
        void onShareImageFile(int drawingId);
        void onShareDrawing(int drawingId);
    }
}
