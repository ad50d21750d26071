/*
 * Confirms deletion of a cloud drawing. On Yes, it passes four strings from its arguments Bundle
 * to a Listener, which is the parent fragment when there is one and the activity otherwise. The
 * caller must set a Bundle with the four arg.* keys before showing the dialog, because the click
 * handler reads getArguments() without a null check.
 */
package com.zalrorex.liveboard.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrorex.liveboard.R;

public class DeleteCloudDrawingDialog extends DialogFragment {

  private Listener mListener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mListener = (Listener) (getParentFragment() != null ? getParentFragment() : getActivity());
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getContext())
        .setMessage(R.string.delete_cloud_drawing_text)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // When there is no listener, the callback is skipped, and the AlertDialog button still
            // dismisses the dialog.
            if (mListener != null) {
              Bundle args = getArguments();
              mListener.onDeleteCloudDrawing(
                  args.getString("arg.meta_id"),
                  args.getString("arg.cloud_drawing_id"),
                  args.getString("arg.cloud_drawing_thumbnail_uri"),
                  args.getString("arg.cloud_page_thumbnail_uris"));
            }
          }
        }).setNegativeButton(R.string.no, null).create();
  }

  public interface Listener {
    void onDeleteCloudDrawing(String metaId, String cloudId, String cloudDrawingThumbnailUri, String cloudPageThumbnailUris);
  }
}
