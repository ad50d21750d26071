/*
 * Binds the item_switch_button layout, whose root is itself the SwitchCompat, so the rootView and
 * switchWidget fields hold the same object. bind only checks for null and casts, because there are
 * no children to resolve.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;

public final class ItemSwitchButtonBinding implements ViewBinding {
  @NonNull
  private final SwitchCompat rootView;

  @NonNull
  public final SwitchCompat switchWidget;

  private ItemSwitchButtonBinding(@NonNull SwitchCompat rootView,
      @NonNull SwitchCompat switchWidget) {
    this.rootView = rootView;
    this.switchWidget = switchWidget;
  }

  @Override
  @NonNull
  public SwitchCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSwitchButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSwitchButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent provides layout params, and attaching is deferred to the check below. When
    // attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.item_switch_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSwitchButtonBinding bind(@NonNull View rootView) {
    // This check makes a null root fail with a NullPointerException labelled "rootView" instead of
    // passing the cast silently.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a SwitchCompat fails this cast with ClassCastException. No id lookup is
    // done.
    SwitchCompat switchWidget = (SwitchCompat) rootView;

    return new ItemSwitchButtonBinding((SwitchCompat) rootView, switchWidget);
  }
}
