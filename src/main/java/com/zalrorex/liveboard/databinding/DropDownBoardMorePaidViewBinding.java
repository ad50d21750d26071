/*
 * Binds R.layout.drop_down_board_more_paid_view, exposing six ListItem views found under the IDs
 * delete, duplicate, exportJpeg, exportPdf, move and rename, over a private LinearLayout root. The
 * inflate overloads build the tree and call bind, which looks up the six IDs in that order and
 * builds the binding only when all exist, otherwise throwing a NullPointerException for the first
 * missing ID.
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

public final class DropDownBoardMorePaidViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListItem delete;

  @NonNull
  public final ListItem duplicate;

  @NonNull
  public final ListItem exportJpeg;

  @NonNull
  public final ListItem exportPdf;

  @NonNull
  public final ListItem move;

  @NonNull
  public final ListItem rename;

  /**
   * Called only from bind once all six ListItems are found, so every field holds a non-null view.
   */
  private DropDownBoardMorePaidViewBinding(@NonNull LinearLayout rootView,
      @NonNull ListItem delete, @NonNull ListItem duplicate, @NonNull ListItem exportJpeg,
      @NonNull ListItem exportPdf, @NonNull ListItem move, @NonNull ListItem rename) {
    this.rootView = rootView;
    this.delete = delete;
    this.duplicate = duplicate;
    this.exportJpeg = exportJpeg;
    this.exportPdf = exportPdf;
    this.move = move;
    this.rename = rename;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DropDownBoardMorePaidViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DropDownBoardMorePaidViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; when attachToParent is true the parent must be non-null for
    // the addView below.
    View root = inflater.inflate(R.layout.drop_down_board_more_paid_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DropDownBoardMorePaidViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Example: if exportPdf is missing, delete, duplicate and exportJpeg were found, id holds
    // R.id.exportPdf, move and rename are not searched, and the message ends with a name of the
    // form package:id/exportPdf.
    missingId: {
      id = R.id.delete;
      ListItem delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.duplicate;
      ListItem duplicate = ViewBindings.findChildViewById(rootView, id);
      if (duplicate == null) {
        break missingId;
      }

      id = R.id.exportJpeg;
      ListItem exportJpeg = ViewBindings.findChildViewById(rootView, id);
      if (exportJpeg == null) {
        break missingId;
      }

      id = R.id.exportPdf;
      ListItem exportPdf = ViewBindings.findChildViewById(rootView, id);
      if (exportPdf == null) {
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

      // Any root other than a LinearLayout throws ClassCastException at this cast.
      return new DropDownBoardMorePaidViewBinding((LinearLayout) rootView, delete, duplicate,
          exportJpeg, exportPdf, move, rename);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
