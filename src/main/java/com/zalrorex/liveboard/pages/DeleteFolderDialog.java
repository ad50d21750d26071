/*
 * Asks the user to confirm deleting a folder. newInstance stores the folder id and its list
 * position in the arguments, and on "yes" both are passed back unchanged through
 * Listener.onDeleteFolder. The receiver is the parent fragment when one exists, otherwise the
 * activity, and it must implement Listener.
 */
package com.zalrorex.liveboard.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zalrorex.liveboard.R;

public class DeleteFolderDialog extends DialogFragment
{
    private static final String ARG_FOLDER_ID = "arg.folder_id";
    private static final String ARG_FOLDER_POSITION = "arg.folder_position";
    private Listener mListener;

    /**
     * Pass the folder's position as well as its id, so the receiver can update its list row
     * without searching for it.
     */
    public static DeleteFolderDialog newInstance(int folderId, int folderPosition)
    {
        DeleteFolderDialog deleteFolderDialog = new DeleteFolderDialog();

        Bundle arguments = new Bundle();
        arguments.putInt(ARG_FOLDER_ID, folderId);
        arguments.putInt(ARG_FOLDER_POSITION, folderPosition);

        deleteFolderDialog.setArguments(arguments);
        return deleteFolderDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException at attach time if the parent fragment (or, lacking one, the
        // activity) does not implement Listener.
        mListener = (Listener) (getParentFragment() != null ?
                getParentFragment() : getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_delete_folder_title)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Reads the values at click time from the arguments, which survive
                        // recreation of the fragment.
                        Bundle arguments = getArguments();

                        int folderId = arguments.getInt(ARG_FOLDER_ID);
                        int position = arguments.getInt(ARG_FOLDER_POSITION);

                        mListener.onDeleteFolder(folderId, position);
                    }
                })
                .create();
    }

    /**
     * Simple interface to listen for folder deletion.
     */
    public interface Listener
    {
        void onDeleteFolder(int folderId, int position);
    }
}
