/*
 * bind checks five required children in a fixed order: the picker view, the old and new panels,
 * and the action and cancel views. It builds the holder only when it finds all five, and otherwise
 * throws naming the first absent id. inflate takes the inflater, an optional parent and an attach
 * flag; to inflate standalone, callers pass null and false.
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
import com.zalrorex.liveboard.colorpicker.ColorPanelView;
import com.zalrorex.liveboard.colorpicker.ColorPickerView;

/**
 * Binds the colour picker dialog (R.layout.dialog_color_picker): the picker, the old and new
 * colour panels and the apply and cancel buttons, under a LinearLayout root. Missing from the
 * first commit; written from ColorPickerDialog, its only user.
 */
public final class DialogColorPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ColorPickerView colorPickerView;

  @NonNull
  public final ColorPanelView colorPanelOld;

  @NonNull
  public final ColorPanelView colorPanelNew;

  /**
   * Typed as plain View, so the layout may use any widget here; callers see only View methods
   * unless they cast.
   */
  @NonNull
  public final View actionButton;

  @NonNull
  public final View cancelButton;

  private DialogColorPickerBinding(@NonNull LinearLayout rootView,
      @NonNull ColorPickerView colorPickerView, @NonNull ColorPanelView colorPanelOld,
      @NonNull ColorPanelView colorPanelNew, @NonNull View actionButton,
      @NonNull View cancelButton) {
    this.rootView = rootView;
    this.colorPickerView = colorPickerView;
    this.colorPanelOld = colorPanelOld;
    this.colorPanelNew = colorPanelNew;
    this.actionButton = actionButton;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, even when attachToParent is true; a non-null parent
    // only provides layout params. Attachment happens through addView below, which needs parent to
    // be non-null.
    View root = inflater.inflate(R.layout.dialog_color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogColorPickerBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so on a null result the break leaves the failing id in
    // place for the message below. Reordering these steps changes which view is reported when
    // several are absent.
    missingId: {
      id = R.id.color_picker_view;
      ColorPickerView colorPickerView = ViewBindings.findChildViewById(rootView, id);
      if (colorPickerView == null) {
        break missingId;
      }
      id = R.id.colorpickerview__color_panel_old;
      ColorPanelView colorPanelOld = ViewBindings.findChildViewById(rootView, id);
      if (colorPanelOld == null) {
        break missingId;
      }
      id = R.id.colorpickerview__color_panel_new;
      ColorPanelView colorPanelNew = ViewBindings.findChildViewById(rootView, id);
      if (colorPanelNew == null) {
        break missingId;
      }
      id = R.id.action_button;
      View actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }
      id = R.id.cancelButton;
      View cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }
      // Casting the root to LinearLayout means a layout whose root is any other type fails here
      // with ClassCastException.
      return new DialogColorPickerBinding((LinearLayout) rootView, colorPickerView, colorPanelOld,
          colorPanelNew, actionButton, cancelButton);
    }
    // getResourceName turns the int id into a readable package:type/entry name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
