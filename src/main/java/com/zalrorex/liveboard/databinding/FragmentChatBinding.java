/*
 * Holds typed references to the twelve views of the fragment_chat layout and to its
 * ConstraintLayout root, so callers use fields instead of repeated findViewById calls. Either
 * inflate overload builds the tree and hands it to bind, which resolves each id in a fixed order
 * and stops at the first one it cannot find. A successful bind yields one immutable instance whose
 * fields are all non-null; a failed bind throws, naming the missing id.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class FragmentChatBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bottomDivider;

  @NonNull
  public final ProgressBar chatProgress;

  @NonNull
  public final TextView disabledMessage;

  @NonNull
  public final EditText messageEditor;

  @NonNull
  public final RecyclerView messagesList;

  @NonNull
  public final ImageView moreMenuButton;

  /**
   * This is a ConstraintLayout helper, and a visibility change on it applies to the views it
   * references. It is still a view in the hierarchy, so it is looked up like the others.
   */
  @NonNull
  public final Group noMessageGroup;

  @NonNull
  public final View noMessageImage;

  @NonNull
  public final TextView noMessageText;

  @NonNull
  public final TextView sendButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final View topDivider;

  /**
   * The constructor is private, so instances come only from bind, after every lookup has
   * succeeded.
   */
  private FragmentChatBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomDivider,
      @NonNull ProgressBar chatProgress, @NonNull TextView disabledMessage,
      @NonNull EditText messageEditor, @NonNull RecyclerView messagesList,
      @NonNull ImageView moreMenuButton, @NonNull Group noMessageGroup,
      @NonNull View noMessageImage, @NonNull TextView noMessageText, @NonNull TextView sendButton,
      @NonNull Toolbar toolbar, @NonNull View topDivider) {
    this.rootView = rootView;
    this.bottomDivider = bottomDivider;
    this.chatProgress = chatProgress;
    this.disabledMessage = disabledMessage;
    this.messageEditor = messageEditor;
    this.messagesList = messagesList;
    this.moreMenuButton = moreMenuButton;
    this.noMessageGroup = noMessageGroup;
    this.noMessageImage = noMessageImage;
    this.noMessageText = noMessageText;
    this.sendButton = sendButton;
    this.toolbar = toolbar;
    this.topDivider = topDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater derives no layout params from a container and attaches nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here, so inflate returns the layout's own root rather than parent,
    // which is the view bind expects to cast.
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes id before it searches, so a break leaves id at the failing lookup and the
    // lookups after it never run.
    missingId: {
      id = R.id.bottom_divider;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      // For example, if bottom_divider is found but chat_progress is absent, the break happens
      // here with id equal to R.id.chat_progress, and the exception text ends in id/chat_progress.
      id = R.id.chat_progress;
      ProgressBar chatProgress = ViewBindings.findChildViewById(rootView, id);
      if (chatProgress == null) {
        break missingId;
      }

      id = R.id.disabled_message;
      TextView disabledMessage = ViewBindings.findChildViewById(rootView, id);
      if (disabledMessage == null) {
        break missingId;
      }

      id = R.id.message_editor;
      EditText messageEditor = ViewBindings.findChildViewById(rootView, id);
      if (messageEditor == null) {
        break missingId;
      }

      id = R.id.messages_list;
      RecyclerView messagesList = ViewBindings.findChildViewById(rootView, id);
      if (messagesList == null) {
        break missingId;
      }

      id = R.id.more_menu_button;
      ImageView moreMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (moreMenuButton == null) {
        break missingId;
      }

      id = R.id.no_message_group;
      Group noMessageGroup = ViewBindings.findChildViewById(rootView, id);
      if (noMessageGroup == null) {
        break missingId;
      }

      id = R.id.no_message_image;
      View noMessageImage = ViewBindings.findChildViewById(rootView, id);
      if (noMessageImage == null) {
        break missingId;
      }

      id = R.id.no_message_text;
      TextView noMessageText = ViewBindings.findChildViewById(rootView, id);
      if (noMessageText == null) {
        break missingId;
      }

      id = R.id.send_button;
      TextView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.top_divider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      // This line is reached only when all twelve lookups succeed. The cast throws a
      // ClassCastException if the root is not a ConstraintLayout.
      return new FragmentChatBinding((ConstraintLayout) rootView, bottomDivider, chatProgress,
          disabledMessage, messageEditor, messagesList, moreMenuButton, noMessageGroup,
          noMessageImage, noMessageText, sendButton, toolbar, topDivider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promise of bind. The resource name
    // gives the id in package:type/entry form.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
