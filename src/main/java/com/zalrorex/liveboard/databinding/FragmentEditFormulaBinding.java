/*
 * Holds direct references to the views of the formula-editing layout so callers reach them through
 * fields instead of repeated lookups. The inflate methods build the view tree from the layout
 * resource and pass its root to bind. bind finds each child by id and throws a
 * NullPointerException on the first required view that is absent. It leaves dialogBox and toolbar
 * null when they are absent. The object keeps no state beyond these final references, and getRoot
 * returns the same root that was bound.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caverock.androidsvg.SVGImageView;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.FormulaKeyboard;

public final class FragmentEditFormulaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView applyButton;

  @NonNull
  public final RecyclerView colorsList;

  @NonNull
  public final TextView commandsText;

  /**
   * May be null: bind looks this up without a check, so a tree with no dialogBox child still
   * binds.
   */
  @Nullable
  public final CardView dialogBox;

  @NonNull
  public final TextView errorMsg;

  @NonNull
  public final TextView examplesText;

  @NonNull
  public final EditText formulaEditor;

  @NonNull
  public final FormulaKeyboard formulaKeyboard;

  @NonNull
  public final SVGImageView formulaView;

  /**
   * Same object as the root view, cast to ConstraintLayout, rather than a separate child found by
   * id.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView toggleButton;

  /**
   * Like dialogBox, this is null when the bound tree has no toolbar child.
   */
  @Nullable
  public final Toolbar toolbar;

  @NonNull
  public final View topDivider;

  private FragmentEditFormulaBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView applyButton, @NonNull RecyclerView colorsList,
      @NonNull TextView commandsText, @Nullable CardView dialogBox, @NonNull TextView errorMsg,
      @NonNull TextView examplesText, @NonNull EditText formulaEditor,
      @NonNull FormulaKeyboard formulaKeyboard, @NonNull SVGImageView formulaView,
      @NonNull ConstraintLayout rootLayout, @NonNull TextView toggleButton,
      @Nullable Toolbar toolbar, @NonNull View topDivider) {
    this.rootView = rootView;
    this.applyButton = applyButton;
    this.colorsList = colorsList;
    this.commandsText = commandsText;
    this.dialogBox = dialogBox;
    this.errorMsg = errorMsg;
    this.examplesText = examplesText;
    this.formulaEditor = formulaEditor;
    this.formulaKeyboard = formulaKeyboard;
    this.formulaView = formulaView;
    this.rootLayout = rootLayout;
    this.toggleButton = toggleButton;
    this.toolbar = toolbar;
    this.topDivider = topDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditFormulaBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditFormulaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false lets the inflater build layout params for the root
    // from the parent while still returning the inflated root itself rather than the parent. The
    // root is attached by hand just below.
    View root = inflater.inflate(R.layout.fragment_edit_formula, parent, false);
    // When attachToParent is true, the parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditFormulaBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block to the error below.
    int id;
    // id is set just before each required lookup, so after a break it still holds the id whose
    // view was missing. The optional lookups pass their ids directly and leave id unchanged.
    missingId: {
      id = R.id.applyButton;
      AppCompatImageView applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.colorsList;
      RecyclerView colorsList = ViewBindings.findChildViewById(rootView, id);
      if (colorsList == null) {
        break missingId;
      }

      id = R.id.commandsText;
      TextView commandsText = ViewBindings.findChildViewById(rootView, id);
      if (commandsText == null) {
        break missingId;
      }

      CardView dialogBox = ViewBindings.findChildViewById(rootView, R.id.dialogBox);

      id = R.id.errorMsg;
      TextView errorMsg = ViewBindings.findChildViewById(rootView, id);
      if (errorMsg == null) {
        break missingId;
      }

      id = R.id.examplesText;
      TextView examplesText = ViewBindings.findChildViewById(rootView, id);
      if (examplesText == null) {
        break missingId;
      }

      id = R.id.formulaEditor;
      EditText formulaEditor = ViewBindings.findChildViewById(rootView, id);
      if (formulaEditor == null) {
        break missingId;
      }

      id = R.id.formulaKeyboard;
      FormulaKeyboard formulaKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (formulaKeyboard == null) {
        break missingId;
      }

      id = R.id.formulaView;
      SVGImageView formulaView = ViewBindings.findChildViewById(rootView, id);
      if (formulaView == null) {
        break missingId;
      }

      // The root itself becomes rootLayout. A root that is not a ConstraintLayout fails here with
      // ClassCastException, but only after every earlier required view was found.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.toggleButton;
      TextView toggleButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleButton == null) {
        break missingId;
      }

      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      id = R.id.topDivider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      return new FragmentEditFormulaBinding((ConstraintLayout) rootView, applyButton, colorsList,
          commandsText, dialogBox, errorMsg, examplesText, formulaEditor, formulaKeyboard,
          formulaView, rootLayout, toggleButton, toolbar, topDivider);
    }
    // getResourceName gives the full name, for example "com.zalrorex.liveboard:id/errorMsg"
    // when errorMsg is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
