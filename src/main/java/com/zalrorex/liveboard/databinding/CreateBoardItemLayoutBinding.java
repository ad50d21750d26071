/*
 * Binds the create_board_item_layout resource: inflate builds its view tree, and bind resolves
 * four required children of a ConstraintLayout root by id. A binding is returned only when all
 * four are found. Otherwise bind throws a NullPointerException naming the first child that is
 * missing.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.badge.LabelBadge;

public final class CreateBoardItemLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LabelBadge label;

  @NonNull
  public final ImageView startIcon;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView title;

  /**
   * Private so that a binding exists only after bind has found every child.
   */
  private CreateBoardItemLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LabelBadge label, @NonNull ImageView startIcon, @NonNull TextView subTitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.label = label;
    this.startIcon = startIcon;
    this.subTitle = subTitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreateBoardItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreateBoardItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params, and the root is added separately so bind gets the
    // root itself; with attachToParent true, a null parent makes addView throw.
    View root = inflater.inflate(R.layout.create_board_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreateBoardItemLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child view that is missing.
    int id;
    missingId: {
      // The order is label, start_icon, sub_title, title, and the first absent view is the one
      // reported; for example, sub_title is named when both sub_title and title are missing.
      id = R.id.label;
      LabelBadge label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.start_icon;
      ImageView startIcon = ViewBindings.findChildViewById(rootView, id);
      if (startIcon == null) {
        break missingId;
      }

      id = R.id.sub_title;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      // This is the app's R.id.title, not the platform android.R.id.title.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new CreateBoardItemLayoutBinding((ConstraintLayout) rootView, label, startIcon,
          subTitle, title);
    }
    // id holds the id of the failed lookup at this point.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
