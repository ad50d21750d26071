/*
 * Binds the share-board dialog layout under a LinearLayout root. bind finds two switches, a share
 * button frame and a drawing-access container, and keeps them as public final fields. inflate
 * produces the view tree and forwards it to bind. If any of the four views is absent, bind throws
 * a NullPointerException that names the first absent one, and no holder is returned.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.zalrorex.liveboard.R;

/**
 * Holds typed references to the views of dialog_share_board.
 */
public final class DialogShareBoardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as CompoundButton, so any checkable widget in the layout binds here, and callers read or
   * change its checked state through that type.
   */
  @NonNull
  public final CompoundButton editSwitch;

  @NonNull
  public final CompoundButton chatSwitch;

  @NonNull
  public final FrameLayout shareButton;

  /**
   * Stored only as View, so callers get View methods such as visibility without a cast.
   */
  @NonNull
  public final View drawingAccessLayout;

  private DialogShareBoardBinding(@NonNull LinearLayout rootView, @NonNull CompoundButton editSwitch, @NonNull CompoundButton chatSwitch, @NonNull FrameLayout shareButton, @NonNull View drawingAccessLayout) {
    this.rootView = rootView;
    this.editSwitch = editSwitch;
    this.chatSwitch = chatSwitch;
    this.shareButton = shareButton;
    this.drawingAccessLayout = drawingAccessLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareBoardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareBoardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; attachment happens only through addView below, so a true
    // attachToParent with a null parent fails there.
    View root = inflater.inflate(R.layout.dialog_share_board, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareBoardBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each lookup lets a null result break out with the offending id ready for
    // the message below.
    missingId: {
      id = R.id.edit_switch;
      CompoundButton editSwitch = ViewBindings.findChildViewById(rootView, id);
      if (editSwitch == null) {
        break missingId;
      }

      id = R.id.chat_switch;
      CompoundButton chatSwitch = ViewBindings.findChildViewById(rootView, id);
      if (chatSwitch == null) {
        break missingId;
      }

      id = R.id.share_button;
      FrameLayout shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.drawing_access_layout;
      View drawingAccessLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawingAccessLayout == null) {
        break missingId;
      }

      // The LinearLayout cast holds only if the layout's root is a LinearLayout, otherwise it
      // throws ClassCastException.
      return new DialogShareBoardBinding((LinearLayout) rootView, editSwitch, chatSwitch, shareButton, drawingAccessLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
