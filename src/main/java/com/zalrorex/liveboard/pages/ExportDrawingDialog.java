/*
 * Lets the user export a drawing either as an image or as a drawing file. The stored preference
 * preselects the choice, and on OK the choice is saved back so the same option is checked next
 * time. The receiver is the parent fragment or, lacking one, the activity, and must implement
 * Listener.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.util.Preferences;

public class ExportDrawingDialog extends DialogFragment
{
    private static final String ARG_EXPORTED_DRAWING_ID = "arg.exported_drawing_id";
    private Listener mListener;

    public static ExportDrawingDialog newInstance(int drawingId)
    {
        ExportDrawingDialog exportExportDrawing = new ExportDrawingDialog();

        Bundle arguments = new Bundle();
        arguments.putInt(ARG_EXPORTED_DRAWING_ID, drawingId);
        exportExportDrawing.setArguments(arguments);

        return exportExportDrawing;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the chosen receiver does not implement Listener.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final RadioGroup radioGroup = (RadioGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_pick_drawing_file_type, null);
        RadioButton exportedDrawingRadioButton = (RadioButton) radioGroup.findViewById(R.id.drawing_as_file_radio_button);

        // Stored index 1 preselects the file option, and any other value, including the default 0,
        // preselects the image option.
        int checkboxIndex = Preferences.EXPORT_FILE_CHECKBOX_INDEX.get(getContext(), 0);
        // The file option's label embeds the file extension string, so the user sees which format
        // is produced.
        String exportDrawingTitle = String.format(getString(R.string.drawing_as_file_hint), getString(R.string.drawing_file_extension));
        exportedDrawingRadioButton.setText(exportDrawingTitle);

        switch ( checkboxIndex) {
            case 1:
                radioGroup.check(R.id.drawing_as_file_radio_button);
                break;

            default:
                radioGroup.check(R.id.drawing_as_image_radio_button);
                break;
        }

        int padding = getResources().getDimensionPixelOffset(R.dimen.padding_dialog);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_title_export_drawing)
                .setView( radioGroup, padding, padding, padding, padding)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int drawingId = getArguments().getInt(ARG_EXPORTED_DRAWING_ID);

                        // The image button saves 0 and exports an image. Any other checked id
                        // saves 1 and exports the drawing file, which mirrors the preselection
                        // rule above.
                        switch( radioGroup.getCheckedRadioButtonId()) {
                            case R.id.drawing_as_image_radio_button:
                                Preferences.EXPORT_FILE_CHECKBOX_INDEX.set(getContext(), 0);
                                mListener.onExportImage(drawingId);
                                break;

                            default:
                                Preferences.EXPORT_FILE_CHECKBOX_INDEX.set(getContext(), 1);
                                mListener.onExportDrawing(drawingId);
                                break;
                        }
                    }
                })
                .create();
    }

    /**
     * Simple interface to listen for file events.
     */
    public interface Listener
    {
        void onExportDrawing(int drawingId);

        void onExportImage(int drawingId);
    }
}
