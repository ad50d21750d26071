/*
 * Binds the activity_settings layout, whose root is the FragmentContainerView exposed as
 * settingsFragmentContainer, so that field and rootView are the same view. inflate produces the
 * tree and hands it to bind, which guards against null and casts the root.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.zalrorex.liveboard.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView settingsFragmentContainer;

  private ActivitySettingsBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView settingsFragmentContainer) {
    this.rootView = rootView;
    this.settingsFragmentContainer = settingsFragmentContainer;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view while still letting parent shape
    // its layout params. The explicit addView then attaches it, which needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // This runtime check exists because the annotation is not enforced, and a null root would
    // otherwise pass the cast silently.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The container is the root view itself, found without any id. If the root is not a
    // FragmentContainerView, this throws ClassCastException.
    FragmentContainerView settingsFragmentContainer = (FragmentContainerView) rootView;

    return new ActivitySettingsBinding((FragmentContainerView) rootView,
        settingsFragmentContainer);
  }
}
