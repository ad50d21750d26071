/*
 * Binds the create-new-board drawer, a LinearLayout root holding a title, three CreateBoardItem
 * children and an included header section. bind resolves each child by ID in order. The header is
 * found as a plain view and wrapped at once by BoardLimitViewBinding.bind, so its field exposes
 * that nested binding rather than the view. Any required child that is missing ends binding with
 * an exception that names its ID.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.item.CreateBoardItem;

public final class DrawerCreateNewBoardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding, not a view; the children of the header section are reached through this
   * object.
   */
  @NonNull
  public final BoardLimitViewBinding headerPremiumContainer;

  @NonNull
  public final TextView title;

  @NonNull
  public final CreateBoardItem typeLandscape;

  @NonNull
  public final CreateBoardItem typePdf;

  @NonNull
  public final CreateBoardItem typePortrait;

  private DrawerCreateNewBoardBinding(@NonNull LinearLayout rootView,
      @NonNull BoardLimitViewBinding headerPremiumContainer, @NonNull TextView title,
      @NonNull CreateBoardItem typeLandscape, @NonNull CreateBoardItem typePdf,
      @NonNull CreateBoardItem typePortrait) {
    this.rootView = rootView;
    this.headerPremiumContainer = headerPremiumContainer;
    this.title = title;
    this.typeLandscape = typeLandscape;
    this.typePdf = typePdf;
    this.typePortrait = typePortrait;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerCreateNewBoardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerCreateNewBoardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.drawer_create_new_board, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerCreateNewBoardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.header_premium_container;
      View headerPremiumContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerPremiumContainer == null) {
        break missingId;
      }
      // Runs before title and the board items are searched, so any exception thrown by the nested
      // bind leaves this method ahead of their checks.
      BoardLimitViewBinding binding_headerPremiumContainer = BoardLimitViewBinding.bind(headerPremiumContainer);

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.typeLandscape;
      CreateBoardItem typeLandscape = ViewBindings.findChildViewById(rootView, id);
      if (typeLandscape == null) {
        break missingId;
      }

      id = R.id.typePdf;
      CreateBoardItem typePdf = ViewBindings.findChildViewById(rootView, id);
      if (typePdf == null) {
        break missingId;
      }

      id = R.id.typePortrait;
      CreateBoardItem typePortrait = ViewBindings.findChildViewById(rootView, id);
      if (typePortrait == null) {
        break missingId;
      }

      // The LinearLayout cast comes last, after every lookup; a root of another type raises
      // ClassCastException.
      return new DrawerCreateNewBoardBinding((LinearLayout) rootView, binding_headerPremiumContainer,
          title, typeLandscape, typePdf, typePortrait);
    }
    // Example: if typePdf is absent after typeLandscape was found, id still holds R.id.typePdf and
    // the message ends with its resource name, id/typePdf.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
