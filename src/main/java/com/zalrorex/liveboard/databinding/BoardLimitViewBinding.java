/*
 * Binds the board_limit_view layout: a ConstraintLayout root holding two TextViews and a
 * TextButton, each exposed as a final field. inflate builds the tree and passes it to bind, which
 * looks up each child by id and creates the binding only if all are found. Otherwise it throws,
 * naming the first absent id. headerPremiumContainer is the root itself, so it and rootView are
 * the same object.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class BoardLimitViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView boardLimit;

  @NonNull
  public final TextView boardLimitMsg;

  @NonNull
  public final ConstraintLayout headerPremiumContainer;

  @NonNull
  public final TextButton upgrade;

  private BoardLimitViewBinding(@NonNull ConstraintLayout rootView, @NonNull TextView boardLimit,
      @NonNull TextView boardLimitMsg, @NonNull ConstraintLayout headerPremiumContainer,
      @NonNull TextButton upgrade) {
    this.rootView = rootView;
    this.boardLimit = boardLimit;
    this.boardLimitMsg = boardLimitMsg;
    this.headerPremiumContainer = headerPremiumContainer;
    this.upgrade = upgrade;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BoardLimitViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BoardLimitViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets parent supply layout params without attaching the view. The addView below
    // attaches it only on request, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.board_limit_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BoardLimitViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Breaking out of this labeled block skips the return and falls to the error path, with id
    // still holding the failed lookup. Lookups run in a fixed order, so if boardLimitMsg and
    // upgrade were both absent, only boardLimitMsg would be reported.
    missingId: {
      id = R.id.board_limit;
      TextView boardLimit = ViewBindings.findChildViewById(rootView, id);
      if (boardLimit == null) {
        break missingId;
      }

      id = R.id.boardLimitMsg;
      TextView boardLimitMsg = ViewBindings.findChildViewById(rootView, id);
      if (boardLimitMsg == null) {
        break missingId;
      }

      // This view is taken from the root rather than looked up, so it needs no id and can never
      // trigger the missing-view error.
      ConstraintLayout headerPremiumContainer = (ConstraintLayout) rootView;

      id = R.id.upgrade;
      TextButton upgrade = ViewBindings.findChildViewById(rootView, id);
      if (upgrade == null) {
        break missingId;
      }

      return new BoardLimitViewBinding((ConstraintLayout) rootView, boardLimit, boardLimitMsg,
          headerPremiumContainer, upgrade);
    }
    // getResourceName turns the numeric id into its full package:type/entry name so the message
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
