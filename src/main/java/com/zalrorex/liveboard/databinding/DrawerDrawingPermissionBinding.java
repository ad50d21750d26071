/*
 * Binds the drawing-permission drawer, a LinearLayout root with two ListItem children. inflate
 * creates the root, and bind finds both items by ID; if one cannot be found, bind fails with an
 * exception that names the first missing one.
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

public final class DrawerDrawingPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListItem actionEnableAllDrawing;

  @NonNull
  public final ListItem pageNavigationButton;

  private DrawerDrawingPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull ListItem actionEnableAllDrawing, @NonNull ListItem pageNavigationButton) {
    this.rootView = rootView;
    this.actionEnableAllDrawing = actionEnableAllDrawing;
    this.pageNavigationButton = pageNavigationButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerDrawingPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerDrawingPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaches by hand after inflating, so bind receives the layout root rather than parent;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.drawer_drawing_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerDrawingPermissionBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup so that a break reports the right ID; for example, a
    // missing pageNavigationButton leaves id at R.id.pageNavigationButton.
    missingId: {
      id = R.id.action_enable_all_drawing;
      ListItem actionEnableAllDrawing = ViewBindings.findChildViewById(rootView, id);
      if (actionEnableAllDrawing == null) {
        break missingId;
      }

      id = R.id.pageNavigationButton;
      ListItem pageNavigationButton = ViewBindings.findChildViewById(rootView, id);
      if (pageNavigationButton == null) {
        break missingId;
      }

      // The root is cast only after both items are found, so a root that is not a LinearLayout
      // fails here with ClassCastException.
      return new DrawerDrawingPermissionBinding((LinearLayout) rootView, actionEnableAllDrawing,
          pageNavigationButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
