/*
 * Binds the colorpickerview__preference_preview_layout resource, whose root view is itself a
 * ColorPanelView. No child lookup is needed, and the root and the one public field refer to the
 * same view.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.colorpicker.ColorPanelView;

public final class ColorpickerviewPreferencePreviewLayoutBinding implements ViewBinding {
  /**
   * Same object as colorpickerviewPreferencePreviewColorPanel.
   */
  @NonNull
  private final ColorPanelView rootView;

  @NonNull
  public final ColorPanelView colorpickerviewPreferencePreviewColorPanel;

  private ColorpickerviewPreferencePreviewLayoutBinding(@NonNull ColorPanelView rootView,
      @NonNull ColorPanelView colorpickerviewPreferencePreviewColorPanel) {
    this.rootView = rootView;
    this.colorpickerviewPreferencePreviewColorPanel = colorpickerviewPreferencePreviewColorPanel;
  }

  @Override
  @NonNull
  public ColorPanelView getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorpickerviewPreferencePreviewLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorpickerviewPreferencePreviewLayoutBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the returned view is the ColorPanelView itself, which bind then
    // casts.
    View root = inflater.inflate(R.layout.colorpickerview__preference_preview_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ColorpickerviewPreferencePreviewLayoutBinding bind(@NonNull View rootView) {
    // Explicit check because @NonNull is not enforced at run time; the message names the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The whole layout is this one view, so the root is cast rather than searched, and a root of
    // another class throws a ClassCastException.
    ColorPanelView colorpickerviewPreferencePreviewColorPanel = (ColorPanelView) rootView;

    return new ColorpickerviewPreferencePreviewLayoutBinding(
        (ColorPanelView) rootView, colorpickerviewPreferencePreviewColorPanel);
  }
}
