/*
 * Asks for a new name for a gallery item at a given list position, prefilled with its current
 * name. Position, name and type are passed through the fragment arguments and copied into fields
 * in onCreate. In onCreateDialog, the item type (drawing, folder or recording) selects the title
 * and hint. Once the dialog is shown, it opens the soft keyboard, ties the rename button's enabled
 * state to a RequiredTextWatcher, and lets the keyboard's Go action press that button. Pressing it
 * sends the position and the text as typed to the listener's onRenameGalleryItem.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.text.RequiredTextWatcher;

public class RenameGalleryItemDialog extends DialogFragment {

    private static final String ARG_ITEM_POSITION = "arg.item_position";
    private static final String ARG_ITEM_NAME = "arg.item_name";
    private static final String ARG_ITEM_TYPE = "arg.item_type";

    /**
     * These copies of the arguments are filled in onCreate, which runs before onCreateDialog reads
     * them.
     */
    private int mItemPosition;
    private String mItemName;
    private GalleryActivity.GalleryItemType mGalleryItemType;

    /**
     * Resolved in onAttach to the parent fragment if there is one, otherwise to the activity.
     */
    private Listener mListener;

    public static RenameGalleryItemDialog newInstance(int itemPosition,
                                                      String itemName,
                                                      GalleryActivity.GalleryItemType itemType) {
        RenameGalleryItemDialog fragment = new RenameGalleryItemDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_POSITION, itemPosition);
        args.putString(ARG_ITEM_NAME, itemName);
        // The item type is stored as a Serializable and cast back to the enum in onCreate.
        args.putSerializable(ARG_ITEM_TYPE, itemType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment is preferred so the dialog can be shown from a child fragment
        // manager. Whichever host is chosen must implement Listener, or the cast throws a
        // ClassCastException.
        mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mItemPosition = getArguments().getInt(ARG_ITEM_POSITION);
        mItemName = getArguments().getString(ARG_ITEM_NAME);
        mGalleryItemType = (GalleryActivity.GalleryItemType) getArguments().getSerializable(ARG_ITEM_TYPE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename_drawing, null);
        // The root of the inflated layout is itself the TextInputLayout, so it is cast directly
        // rather than looked up by id.
        TextInputLayout textInputLayout = (TextInputLayout) view;
        final EditText editText = textInputLayout.getEditText();

        String hintText;
        String title;
        // The type must be non-null, since a switch on a null enum throws a NullPointerException.
        // The default branch also lets the compiler treat hintText and title as always assigned.
        switch (mGalleryItemType) {
            case DRAWING:
                hintText = getString(R.string.dialog_hint_drawing_name);
                title = getString(R.string.dialog_rename_drawing_title);
                break;
            case FOLDER:
                hintText = getString(R.string.dialog_hint_folder_name);
                title = getString(R.string.dialog_rename_folder_title);
                break;
            case RECORDING:
                hintText = getString(R.string.dialog_hint_recording_name);
                title = getString(R.string.dialog_rename_recording_title);
                break;
            default:
                throw new IllegalArgumentException("Unknown gallery item type");
        }
        textInputLayout.setHint(hintText);
        // append leaves the cursor after the prefilled name.
        editText.append(mItemName);

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(view)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .setPositiveButton(R.string.dialog_button_rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onRenameGalleryItem(mItemPosition, editText.getText().toString());
                    }
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is requested only once the window is showing, so the edit text can
                // receive it.
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                // The button is fetched here because it exists only after the dialog is shown.
                final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                RequiredTextWatcher watcher = new RequiredTextWatcher(positiveButton);
                editText.addTextChangedListener(watcher);
                Editable initialText = editText.getText();
                // The watcher reacts only to later edits, so it is called once by hand to set the
                // button's starting state. The arguments describe the whole current text as just
                // inserted; for "Sketch" that is start 0, before 0, count 6.
                watcher.onTextChanged(initialText, 0, 0, initialText.length());
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Perform dialog POSITIVE button click
                        if (actionId == EditorInfo.IME_ACTION_GO && positiveButton.isEnabled()) {
                            // callOnClick runs the button's click handling as if it were tapped,
                            // so the rename callback and dismissal happen just as they would for a
                            // tap. Returning true consumes the action, while other actions or a
                            // disabled button return false so the keyboard's default handling
                            // continues.
                            positiveButton.callOnClick();
                            return true;
                        }
                        return false;
                    }
                });
            }
        });

        return alertDialog;
    }

    /**
     * Implemented by whichever host onAttach selects; it receives the position given to
     * newInstance and the edited text.
     */
    public interface Listener {
        void onRenameGalleryItem(int itemPosition, String newName);
    }
}
