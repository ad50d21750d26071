/*
 * Binds the colorpickerview__dialog_color_picker resource under a LinearLayout root with five
 * required children. Two of the ids come from android.R rather than the app's R, so the layout
 * must use the platform ids button1 and title for those children. bind checks all five in turn and
 * throws a NullPointerException naming the first missing one, so every field of a returned binding
 * is set.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.colorpicker.ColorPanelView;
import com.zalrorex.liveboard.colorpicker.ColorPickerView;

public final class ColorpickerviewDialogColorPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by the platform id android.R.id.button1, not by an app id.
   */
  @NonNull
  public final Button button1;

  @NonNull
  public final ColorPanelView colorpickerviewColorPanelNew;

  @NonNull
  public final ColorPanelView colorpickerviewColorPanelOld;

  @NonNull
  public final ColorPickerView colorpickerviewColorPickerView;

  @NonNull
  public final TextView title;

  private ColorpickerviewDialogColorPickerBinding(@NonNull LinearLayout rootView,
      @NonNull Button button1, @NonNull ColorPanelView colorpickerviewColorPanelNew,
      @NonNull ColorPanelView colorpickerviewColorPanelOld,
      @NonNull ColorPickerView colorpickerviewColorPickerView, @NonNull TextView title) {
    this.rootView = rootView;
    this.button1 = button1;
    this.colorpickerviewColorPanelNew = colorpickerviewColorPanelNew;
    this.colorpickerviewColorPanelOld = colorpickerviewColorPanelOld;
    this.colorpickerviewColorPickerView = colorpickerviewColorPickerView;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorpickerviewDialogColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so callers must add getRoot() themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorpickerviewDialogColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached so the returned value is the LinearLayout root; when
    // attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.colorpickerview__dialog_color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ColorpickerviewDialogColorPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child view that is missing.
    int id;
    missingId: {
      // Platform id; if this is the missing one, getResourceName below yields a name in the
      // android package rather than the app's package.
      id = android.R.id.button1;
      Button button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.colorpickerview__color_panel_new;
      ColorPanelView colorpickerviewColorPanelNew = ViewBindings.findChildViewById(rootView, id);
      if (colorpickerviewColorPanelNew == null) {
        break missingId;
      }

      id = R.id.colorpickerview__color_panel_old;
      ColorPanelView colorpickerviewColorPanelOld = ViewBindings.findChildViewById(rootView, id);
      if (colorpickerviewColorPanelOld == null) {
        break missingId;
      }

      id = R.id.colorpickerview__color_picker_view;
      ColorPickerView colorpickerviewColorPickerView = ViewBindings.findChildViewById(rootView, id);
      if (colorpickerviewColorPickerView == null) {
        break missingId;
      }

      // Like button1, this child is looked up by a platform id, android.R.id.title.
      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type fails here
      // with a ClassCastException.
      return new ColorpickerviewDialogColorPickerBinding((LinearLayout) rootView, button1,
          colorpickerviewColorPanelNew, colorpickerviewColorPanelOld,
          colorpickerviewColorPickerView, title);
    }
    // id is the last lookup attempted, which is the one that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
