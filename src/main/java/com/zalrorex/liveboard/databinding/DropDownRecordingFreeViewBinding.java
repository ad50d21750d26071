/*
 * Gives typed access to the eleven ListItem entries of the drop_down_recording_free_view menu, all
 * held under one LinearLayout root. Callers either inflate the layout, which hands the new tree
 * straight to bind, or call bind on a tree they already have. bind walks the ids in a fixed order,
 * from cancel_upload to upload, and stops at the first one that is absent. Only one missing view
 * is reported per failure, even when several are gone. A finished binding holds final references
 * and exposes the root through getRoot.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.item.ListItem;

public final class DropDownRecordingFreeViewBinding implements ViewBinding {
  /**
   * The inflated or bound root, returned unchanged by getRoot; every ListItem field below was
   * found beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListItem cancelUpload;

  @NonNull
  public final ListItem delete;

  @NonNull
  public final ListItem download;

  @NonNull
  public final ListItem duplicate;

  @NonNull
  public final ListItem move;

  @NonNull
  public final ListItem rename;

  @NonNull
  public final ListItem shareFile;

  @NonNull
  public final ListItem shareWithGroup;

  @NonNull
  public final ListItem shareWithOthers;

  @NonNull
  public final ListItem stopSharing;

  @NonNull
  public final ListItem upload;

  private DropDownRecordingFreeViewBinding(@NonNull LinearLayout rootView,
      @NonNull ListItem cancelUpload, @NonNull ListItem delete, @NonNull ListItem download,
      @NonNull ListItem duplicate, @NonNull ListItem move, @NonNull ListItem rename,
      @NonNull ListItem shareFile, @NonNull ListItem shareWithGroup,
      @NonNull ListItem shareWithOthers, @NonNull ListItem stopSharing, @NonNull ListItem upload) {
    this.rootView = rootView;
    this.cancelUpload = cancelUpload;
    this.delete = delete;
    this.download = download;
    this.duplicate = duplicate;
    this.move = move;
    this.rename = rename;
    this.shareFile = shareFile;
    this.shareWithGroup = shareWithGroup;
    this.shareWithOthers = shareWithOthers;
    this.stopSharing = stopSharing;
    this.upload = upload;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DropDownRecordingFreeViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent and no attaching, so the caller places getRoot() into a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DropDownRecordingFreeViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false so that attaching, when requested, is done once by addView
    // below. The parent still supplies layout params for the root, and a true flag with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.drop_down_recording_free_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DropDownRecordingFreeViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in this order. If both download and move are missing, the exception names
      // download, because it is reached first and ends the block.
      id = R.id.cancel_upload;
      ListItem cancelUpload = ViewBindings.findChildViewById(rootView, id);
      if (cancelUpload == null) {
        break missingId;
      }

      id = R.id.delete;
      ListItem delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.download;
      ListItem download = ViewBindings.findChildViewById(rootView, id);
      if (download == null) {
        break missingId;
      }

      id = R.id.duplicate;
      ListItem duplicate = ViewBindings.findChildViewById(rootView, id);
      if (duplicate == null) {
        break missingId;
      }

      id = R.id.move;
      ListItem move = ViewBindings.findChildViewById(rootView, id);
      if (move == null) {
        break missingId;
      }

      id = R.id.rename;
      ListItem rename = ViewBindings.findChildViewById(rootView, id);
      if (rename == null) {
        break missingId;
      }

      id = R.id.share_file;
      ListItem shareFile = ViewBindings.findChildViewById(rootView, id);
      if (shareFile == null) {
        break missingId;
      }

      id = R.id.share_with_group;
      ListItem shareWithGroup = ViewBindings.findChildViewById(rootView, id);
      if (shareWithGroup == null) {
        break missingId;
      }

      id = R.id.share_with_others;
      ListItem shareWithOthers = ViewBindings.findChildViewById(rootView, id);
      if (shareWithOthers == null) {
        break missingId;
      }

      id = R.id.stop_sharing;
      ListItem stopSharing = ViewBindings.findChildViewById(rootView, id);
      if (stopSharing == null) {
        break missingId;
      }

      id = R.id.upload;
      ListItem upload = ViewBindings.findChildViewById(rootView, id);
      if (upload == null) {
        break missingId;
      }

      // The cast is the last check: a tree with every id present but a root that is not a
      // LinearLayout throws ClassCastException rather than the missing-view error.
      return new DropDownRecordingFreeViewBinding((LinearLayout) rootView, cancelUpload, delete,
          download, duplicate, move, rename, shareFile, shareWithGroup, shareWithOthers,
          stopSharing, upload);
    }
    // Reached only through a break, when id names the failed lookup; getResourceName turns that
    // int into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
