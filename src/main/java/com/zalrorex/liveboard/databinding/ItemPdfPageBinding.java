/*
 * Inflates item_pdf_page, or binds an already inflated view, and exposes its FrameLayout root
 * along with a CheckBox, an inner FrameLayout container and a page ImageView. Both inflate
 * overloads finish in bind. It looks up the three children once by id, in the order checkbox,
 * itemContainer, pageImage, and throws with the resource name of the first missing id.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class ItemPdfPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final FrameLayout itemContainer;

  @NonNull
  public final ImageView pageImage;

  private ItemPdfPageBinding(@NonNull FrameLayout rootView, @NonNull CheckBox checkbox,
      @NonNull FrameLayout itemContainer, @NonNull ImageView pageImage) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.itemContainer = itemContainer;
    this.pageImage = pageImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPdfPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPdfPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with the parent's layout parameters but stays unattached until the
    // optional addView, which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_pdf_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPdfPageBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be named in the exception.
    int id;
    // A break leaves id on the failed lookup. For example, it holds pageImage when the checkbox
    // and container are found but the image is not.
    missingId: {
      id = R.id.checkbox;
      CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.itemContainer;
      FrameLayout itemContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.pageImage;
      ImageView pageImage = ViewBindings.findChildViewById(rootView, id);
      if (pageImage == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, which throws ClassCastException for any other view type.
      return new ItemPdfPageBinding((FrameLayout) rootView, checkbox, itemContainer, pageImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
