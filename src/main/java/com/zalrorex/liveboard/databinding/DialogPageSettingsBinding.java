/*
 * Holds the page settings dialog's views: a NestedScrollView root with a title, two subtitles, two
 * RecyclerViews for colors and page grids, and apply and cancel TextButtons. inflate builds the
 * tree from dialog_page_settings and passes it to bind. bind resolves the seven children one by
 * one and either returns a fully populated binding or throws before any instance exists.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class DialogPageSettingsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextButton applyButton;

  @NonNull
  public final TextButton cancelButton;

  @NonNull
  public final TextView colorSubTitle;

  @NonNull
  public final RecyclerView colorsRecyclerView;

  @NonNull
  public final TextView gridSubTitle;

  @NonNull
  public final RecyclerView pageGridRecyclerView;

  @NonNull
  public final TextView title;

  /**
   * Private, so the only way to get an instance is through bind, which has null-checked every
   * argument first.
   */
  private DialogPageSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull TextButton applyButton, @NonNull TextButton cancelButton,
      @NonNull TextView colorSubTitle, @NonNull RecyclerView colorsRecyclerView,
      @NonNull TextView gridSubTitle, @NonNull RecyclerView pageGridRecyclerView,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.applyButton = applyButton;
    this.cancelButton = cancelButton;
    this.colorSubTitle = colorSubTitle;
    this.colorsRecyclerView = colorsRecyclerView;
    this.gridSubTitle = gridSubTitle;
    this.pageGridRecyclerView = pageGridRecyclerView;
    this.title = title;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPageSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPageSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_page_settings, parent, false);
    // With a null parent and attachToParent true, addView throws NullPointerException, so callers
    // passing true must also pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPageSettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the ID of the failed lookup is still in scope at the
    // throw below.
    int id;
    missingId: {
      // ViewBindings.findChildViewById returns null when no view under the root has the ID. The
      // check below turns that null into a break.
      id = R.id.apply_button;
      TextButton applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      TextButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.color_sub_title;
      TextView colorSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (colorSubTitle == null) {
        break missingId;
      }

      id = R.id.colors_recycler_view;
      RecyclerView colorsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (colorsRecyclerView == null) {
        break missingId;
      }

      id = R.id.grid_sub_title;
      TextView gridSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (gridSubTitle == null) {
        break missingId;
      }

      id = R.id.page_grid_recycler_view;
      RecyclerView pageGridRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (pageGridRecyclerView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. A view of the wrong class for an ID would
      // already have failed with ClassCastException at that lookup's assignment.
      return new DialogPageSettingsBinding((NestedScrollView) rootView, applyButton, cancelButton,
          colorSubTitle, colorsRecyclerView, gridSubTitle, pageGridRecyclerView, title);
    }
    // Example: if grid_sub_title is absent but page_grid_recycler_view is present, id still holds
    // grid_sub_title's ID, and the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
