/*
 * Binds the fragment_session_notification layout, a ConstraintLayout root holding a RecyclerView
 * with id liveSessionList and a TextView with id session_notification_title. inflate builds the
 * tree and forwards it to bind, which checks both children in that order and either returns a
 * binding or throws a NullPointerException naming the first missing id.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

/**
 * A view binding for the fragment_session_notification layout, giving access
 * to its views.
 */
public final class FragmentSessionNotificationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView liveSessionList;

  @NonNull
  public final TextView sessionNotificationTitle;

  private FragmentSessionNotificationBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView liveSessionList, @NonNull TextView sessionNotificationTitle) {
    this.rootView = rootView;
    this.liveSessionList = liveSessionList;
    this.sessionNotificationTitle = sessionNotificationTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSessionNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets inflation use its LayoutParams while never attaching; when attachToParent
   * is true the root is added afterwards by addView, so parent must be non-null in that case.
   */
  @NonNull
  public static FragmentSessionNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_session_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSessionNotificationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // If liveSessionList is missing the block exits at once, so session_notification_title is
    // never checked and the message names liveSessionList even when both are absent.
    missingId: {
      id = R.id.liveSessionList;
      RecyclerView liveSessionList = ViewBindings.findChildViewById(rootView, id);
      if (liveSessionList == null) {
        break missingId;
      }

      id = R.id.session_notification_title;
      TextView sessionNotificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (sessionNotificationTitle == null) {
        break missingId;
      }

      return new FragmentSessionNotificationBinding((ConstraintLayout) rootView, liveSessionList,
          sessionNotificationTitle);
    }
    // id holds the lookup that failed, turned into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
