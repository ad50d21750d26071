/*
 * Binds the item_sent_message layout to its FrameLayout root and single AppCompatTextView,
 * messageView. The structure and the looked-up id match the received-message binding, and only the
 * inflated layout differs. The two classes share no type other than ViewBinding.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class ItemSentMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView messageView;

  private ItemSentMessageBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatTextView messageView) {
    this.rootView = rootView;
    this.messageView = messageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSentMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSentMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params without attaching. A true attachToParent with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.item_sent_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSentMessageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If the lookup comes back null, control leaves the labeled block with this id set, and the
      // message below reports it.
      id = R.id.messageView;
      AppCompatTextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      return new ItemSentMessageBinding((FrameLayout) rootView, messageView);
    }
    // The resource name is in "package:type/entry" form, for example
    // com.zalrorex.liveboard:id/messageView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
