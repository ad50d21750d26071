/*
 * Binds the chat more-menu layout under a LinearLayout root; its only required child is the
 * enableChatButton list item. inflate creates the view tree and passes it to bind. bind looks the
 * item up and throws a NullPointerException naming the id when the item is absent.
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
import com.zalrorex.liveboard.widget.redesign.item.ListItem;

/**
 * Holds typed references to the views of dialog_chat_more_menu.
 */
public final class DialogChatMoreMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListItem enableChatButton;

  private DialogChatMoreMenuBinding(@NonNull LinearLayout rootView, @NonNull ListItem enableChatButton) {
    this.rootView = rootView;
    this.enableChatButton = enableChatButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChatMoreMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChatMoreMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The addView below attaches the view, not the inflater, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_chat_more_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChatMoreMenuBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, the labeled block either returns the holder or falls through to the
    // throw with id still set to R.id.enableChatButton.
    missingId: {
      id = R.id.enableChatButton;
      ListItem enableChatButton = ViewBindings.findChildViewById(rootView, id);
      if (enableChatButton == null) {
        break missingId;
      }

      return new DialogChatMoreMenuBinding((LinearLayout) rootView, enableChatButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
