/*
 * Binds one row of item_assessment_participant: a LinearLayout root holding answer, duration and
 * status TextViews and a ListItem named user. inflate inflates the row and passes its root to
 * bind, which looks up the four ids in order and builds the binding only if every one is present.
 * The first absent id is reported in a NullPointerException. Fields are final, so one binding
 * serves one inflated row.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.redesign.item.ListItem;

public final class ItemAssessmentParticipantBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView answer;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView status;

  /**
   * A view with this id but of another type makes the assignment in bind throw ClassCastException.
   */
  @NonNull
  public final ListItem user;

  private ItemAssessmentParticipantBinding(@NonNull LinearLayout rootView, @NonNull TextView answer,
      @NonNull TextView duration, @NonNull TextView status, @NonNull ListItem user) {
    this.rootView = rootView;
    this.answer = answer;
    this.duration = duration;
    this.status = status;
    this.user = user;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAssessmentParticipantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAssessmentParticipantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the row root itself; a given parent only provides layout
    // params.
    View root = inflater.inflate(R.layout.item_assessment_participant, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAssessmentParticipantBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run answer, duration, status, user. For example, if status and user are both
    // missing, id is R.id.status at the break and only that name is reported.
    missingId: {
      id = R.id.answer;
      TextView answer = ViewBindings.findChildViewById(rootView, id);
      if (answer == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.user;
      ListItem user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      // The cast requires the row root to be a LinearLayout.
      return new ItemAssessmentParticipantBinding((LinearLayout) rootView, answer, duration, status,
          user);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
