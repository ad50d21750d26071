/*
 * Binds the form_layout tree: a ConstraintLayout root with a title row, an input container holding
 * an EditText, optional start and end icons, and two text lines for extra information and a
 * character count. inflate creates the tree and passes it to bind, which checks nine ids in a
 * fixed order and fails with a NullPointerException on the first that is absent. Callers read and
 * change the form through the public final fields. The binding holds no state beyond these
 * references.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class FormLayoutBinding implements ViewBinding {
  /**
   * The top-level view passed to bind, returned by getRoot; it is distinct from inputContainer
   * even though both are ConstraintLayouts.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView additionalInfo;

  @NonNull
  public final TextView characterCount;

  @NonNull
  public final ImageView endIcon;

  @NonNull
  public final FrameLayout endIconContainer;

  @NonNull
  public final TextView formTitle;

  /**
   * Found by lookup below the root, so it is never the root itself despite sharing its type.
   */
  @NonNull
  public final ConstraintLayout inputContainer;

  /**
   * The editable view of the form; the other fields are labels, icons and containers around it.
   */
  @NonNull
  public final EditText inputField;

  @NonNull
  public final ImageView startIcon;

  @NonNull
  public final ImageView titleIcon;

  private FormLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView additionalInfo,
      @NonNull TextView characterCount, @NonNull ImageView endIcon,
      @NonNull FrameLayout endIconContainer, @NonNull TextView formTitle,
      @NonNull ConstraintLayout inputContainer, @NonNull EditText inputField,
      @NonNull ImageView startIcon, @NonNull ImageView titleIcon) {
    this.rootView = rootView;
    this.additionalInfo = additionalInfo;
    this.characterCount = characterCount;
    this.endIcon = endIcon;
    this.endIconContainer = endIconContainer;
    this.formTitle = formTitle;
    this.inputContainer = inputContainer;
    this.inputField = inputField;
    this.startIcon = startIcon;
    this.titleIcon = titleIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the caller is left to place getRoot() in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attach false lets the root's layout params fit that parent while addView
    // below handles attaching. A true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.form_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Lookups search every level beneath the root, so a view nested inside another bound view,
    // such as inside input_container, is still resolved.
    missingId: {
      id = R.id.additional_info;
      TextView additionalInfo = ViewBindings.findChildViewById(rootView, id);
      if (additionalInfo == null) {
        break missingId;
      }

      id = R.id.character_count;
      TextView characterCount = ViewBindings.findChildViewById(rootView, id);
      if (characterCount == null) {
        break missingId;
      }

      id = R.id.end_icon;
      ImageView endIcon = ViewBindings.findChildViewById(rootView, id);
      if (endIcon == null) {
        break missingId;
      }

      // endIcon and endIconContainer are separate lookups. Each must exist on its own, and missing
      // either one aborts the bind.
      id = R.id.end_icon_container;
      FrameLayout endIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (endIconContainer == null) {
        break missingId;
      }

      id = R.id.form_title;
      TextView formTitle = ViewBindings.findChildViewById(rootView, id);
      if (formTitle == null) {
        break missingId;
      }

      id = R.id.input_container;
      ConstraintLayout inputContainer = ViewBindings.findChildViewById(rootView, id);
      if (inputContainer == null) {
        break missingId;
      }

      id = R.id.input_field;
      EditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = R.id.start_icon;
      ImageView startIcon = ViewBindings.findChildViewById(rootView, id);
      if (startIcon == null) {
        break missingId;
      }

      id = R.id.title_icon;
      ImageView titleIcon = ViewBindings.findChildViewById(rootView, id);
      if (titleIcon == null) {
        break missingId;
      }

      // The cast comes after all nine lookups, so a tree with every id but a non-ConstraintLayout
      // root throws ClassCastException instead of NullPointerException.
      return new FormLayoutBinding((ConstraintLayout) rootView, additionalInfo, characterCount,
          endIcon, endIconContainer, formTitle, inputContainer, inputField, startIcon, titleIcon);
    }
    // id holds the first id not found. If additional_info and form_title are both absent, the
    // message names additional_info, because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
