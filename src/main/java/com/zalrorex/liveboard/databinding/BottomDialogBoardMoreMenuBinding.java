/*
 * Binds the bottom_dialog_board_more_menu layout, a LinearLayout root holding nine ListItem
 * entries, each exposed as a final field. inflate builds the view tree and hands it to bind, which
 * fetches the nine children by id in a set order and constructs the binding only when every one is
 * present. The first absent id ends the search and is reported by resource name in a
 * NullPointerException. The layout must therefore keep all nine ids for any of the menu to bind.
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

public final class BottomDialogBoardMoreMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListItem bgAndGrids;

  @NonNull
  public final ListItem chat;

  @NonNull
  public final ListItem duplicate;

  @NonNull
  public final ListItem exportPDF;

  @NonNull
  public final ListItem finishSession;

  @NonNull
  public final ListItem recording;

  @NonNull
  public final ListItem rename;

  @NonNull
  public final ListItem reshare;

  @NonNull
  public final ListItem share;

  /**
   * Only bind calls this, after every lookup has succeeded, so no field of a constructed binding
   * is null.
   */
  private BottomDialogBoardMoreMenuBinding(@NonNull LinearLayout rootView,
      @NonNull ListItem bgAndGrids, @NonNull ListItem chat, @NonNull ListItem duplicate,
      @NonNull ListItem exportPDF, @NonNull ListItem finishSession, @NonNull ListItem recording,
      @NonNull ListItem rename, @NonNull ListItem reshare, @NonNull ListItem share) {
    this.rootView = rootView;
    this.bgAndGrids = bgAndGrids;
    this.chat = chat;
    this.duplicate = duplicate;
    this.exportPDF = exportPDF;
    this.finishSession = finishSession;
    this.recording = recording;
    this.rename = rename;
    this.reshare = reshare;
    this.share = share;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogBoardMoreMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogBoardMoreMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater takes layout params from parent but does not attach the view. The explicit
    // addView attaches it only when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.bottom_dialog_board_more_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogBoardMoreMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Each failed check breaks out here with id left at the view that failed. For example, if chat
    // and share were both removed, the search stops at chat, the second lookup, and never reaches
    // share.
    missingId: {
      id = R.id.bgAndGrids;
      ListItem bgAndGrids = ViewBindings.findChildViewById(rootView, id);
      if (bgAndGrids == null) {
        break missingId;
      }

      id = R.id.chat;
      ListItem chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.duplicate;
      ListItem duplicate = ViewBindings.findChildViewById(rootView, id);
      if (duplicate == null) {
        break missingId;
      }

      id = R.id.exportPDF;
      ListItem exportPDF = ViewBindings.findChildViewById(rootView, id);
      if (exportPDF == null) {
        break missingId;
      }

      // The field name differs from the layout id finish_session. Renaming that id in the layout
      // without changing this line makes the lookup return null, and bind then throws.
      id = R.id.finish_session;
      ListItem finishSession = ViewBindings.findChildViewById(rootView, id);
      if (finishSession == null) {
        break missingId;
      }

      id = R.id.recording;
      ListItem recording = ViewBindings.findChildViewById(rootView, id);
      if (recording == null) {
        break missingId;
      }

      id = R.id.rename;
      ListItem rename = ViewBindings.findChildViewById(rootView, id);
      if (rename == null) {
        break missingId;
      }

      id = R.id.reshare;
      ListItem reshare = ViewBindings.findChildViewById(rootView, id);
      if (reshare == null) {
        break missingId;
      }

      id = R.id.share;
      ListItem share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      // The root cast assumes a LinearLayout. Any other root type throws ClassCastException here,
      // after all nine lookups have passed.
      return new BottomDialogBoardMoreMenuBinding((LinearLayout) rootView, bgAndGrids, chat,
          duplicate, exportPDF, finishSession, recording, rename, reshare, share);
    }
    // The failing numeric id is resolved to its full resource name, so the exception says which of
    // the nine entries is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
