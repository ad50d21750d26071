/*
 * Binds the popup_board_more_menu layout, a FrameLayout root holding a LinearLayout container,
 * three MaterialDivider views and nine ListItem rows such as rename, share, duplicate, exportPDF
 * and finishSession. inflate builds the tree and passes its root to bind, which looks up all
 * thirteen children in a fixed order. The binding is built only if every child is present. The
 * fields are final and public, so callers reach each row directly without searching the tree
 * themselves.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.item.ListItem;

public final class PopupBoardMoreMenuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListItem actionEnableAllDrawing;

  @NonNull
  public final ListItem bgAndGrids;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final MaterialDivider divider1;

  @NonNull
  public final MaterialDivider divider2;

  @NonNull
  public final MaterialDivider divider3;

  @NonNull
  public final ListItem duplicate;

  @NonNull
  public final ListItem exportPDF;

  @NonNull
  public final ListItem finishSession;

  @NonNull
  public final ListItem pageNavigationButton;

  @NonNull
  public final ListItem rename;

  @NonNull
  public final ListItem reshare;

  @NonNull
  public final ListItem share;

  /**
   * Receives only views that bind has already checked for null. Because the constructor is
   * private, bind is the only way to get an instance, so none of the child fields can hold null.
   */
  private PopupBoardMoreMenuBinding(@NonNull FrameLayout rootView,
      @NonNull ListItem actionEnableAllDrawing, @NonNull ListItem bgAndGrids,
      @NonNull LinearLayout container, @NonNull MaterialDivider divider1,
      @NonNull MaterialDivider divider2, @NonNull MaterialDivider divider3,
      @NonNull ListItem duplicate, @NonNull ListItem exportPDF, @NonNull ListItem finishSession,
      @NonNull ListItem pageNavigationButton, @NonNull ListItem rename, @NonNull ListItem reshare,
      @NonNull ListItem share) {
    this.rootView = rootView;
    this.actionEnableAllDrawing = actionEnableAllDrawing;
    this.bgAndGrids = bgAndGrids;
    this.container = container;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.duplicate = duplicate;
    this.exportPDF = exportPDF;
    this.finishSession = finishSession;
    this.pageNavigationButton = pageNavigationButton;
    this.rename = rename;
    this.reshare = reshare;
    this.share = share;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupBoardMoreMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupBoardMoreMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the inflater return the layout's own root rather than
    // parent, which is what bind must receive. The addView below then attaches it when asked, and
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.popup_board_more_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupBoardMoreMenuBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    // The lookups run in the order below and stop at the first miss. If divider2 is absent, id is
    // R.id.divider2 when the break runs and duplicate through share are never looked up, so only
    // one missing view is reported even when several are.
    missingId: {
      id = R.id.action_enable_all_drawing;
      ListItem actionEnableAllDrawing = ViewBindings.findChildViewById(rootView, id);
      if (actionEnableAllDrawing == null) {
        break missingId;
      }

      id = R.id.bgAndGrids;
      ListItem bgAndGrids = ViewBindings.findChildViewById(rootView, id);
      if (bgAndGrids == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.divider1;
      MaterialDivider divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      MaterialDivider divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider3;
      MaterialDivider divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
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

      id = R.id.finish_session;
      ListItem finishSession = ViewBindings.findChildViewById(rootView, id);
      if (finishSession == null) {
        break missingId;
      }

      id = R.id.pageNavigationButton;
      ListItem pageNavigationButton = ViewBindings.findChildViewById(rootView, id);
      if (pageNavigationButton == null) {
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

      // Passes the thirteen children in the constructor's parameter order. The root is cast to
      // FrameLayout, which throws ClassCastException if the layout root is another type.
      return new PopupBoardMoreMenuBinding((FrameLayout) rootView, actionEnableAllDrawing,
          bgAndGrids, container, divider1, divider2, divider3, duplicate, exportPDF, finishSession,
          pageNavigationButton, rename, reshare, share);
    }
    // Runs only after a break, so id is the first missing view and the thrown NullPointerException
    // names it, for example with a name ending in id/divider2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
