/*
 * Holds typed references to the views of the board tools toolbar layout, obtained either by
 * inflating that layout or by binding a root inflated elsewhere. Both inflate overloads end in
 * bind. bind looks each view up by resource ID under the root, hands the results to the private
 * constructor, and throws if any view marked non-null is absent. Fields marked nullable are null
 * when the inflated layout has no view with that ID, so callers must check them before use. The
 * non-null fields can be used directly once bind returns, and the root must be a ConstraintLayout
 * because bind casts it.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.divider.MaterialDivider;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.widget.PathDataView;
import com.zalrorex.liveboard.widget.redesign.badge.LabelBadge;
import com.zalrorex.liveboard.widget.redesign.button.IconButton;
import com.zalrorex.liveboard.widget.redesign.button.TextButton;

public final class LayoutBoardToolsToolbarBinding implements ViewBinding {
  /**
   * The inflated root is kept private and exposed only through getRoot, which returns it typed as
   * ConstraintLayout rather than as a plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This field is optional: bind stores null here when the layout has no view with this ID, so
   * read it with a null check, as with every other field marked nullable.
   */
  @Nullable
  public final IconButton assessmentButton;

  @Nullable
  public final LabelBadge badgeNew;

  @Nullable
  public final ConstraintLayout constraintLayout2;

  @Nullable
  public final ConstraintLayout constraintLayout3;

  @Nullable
  public final MaterialDivider divider1;

  @Nullable
  public final LinearLayout drawingTool;

  /**
   * This field is required: bind throws rather than return a binding without it, so this and the
   * other non-null fields need no null check.
   */
  @NonNull
  public final IconButton eraseButton;

  @NonNull
  public final IconButton fillable;

  @NonNull
  public final IconButton freeLineButton;

  @Nullable
  public final IconButton home;

  @NonNull
  public final IconButton mathButton;

  @Nullable
  public final IconButton nextPageButton;

  @Nullable
  public final TextButton pagePickerButton;

  @Nullable
  public final LinearLayout pagePickerContainer;

  @Nullable
  public final IconButton pointerButton;

  @Nullable
  public final IconButton previousPageButton;

  @NonNull
  public final IconButton redoButtonTool;

  @NonNull
  public final IconButton selectorButton;

  /**
   * Unlike the other tool controls, this field is typed as PathDataView, so it offers that class's
   * API, not IconButton's.
   */
  @NonNull
  public final PathDataView shapeButton;

  @NonNull
  public final IconButton textButton;

  @NonNull
  public final IconButton undoButtonTool;

  /**
   * The constructor is private, so instances come only from bind, which has already checked the
   * required views; it just stores each reference in its field.
   */
  private LayoutBoardToolsToolbarBinding(@NonNull ConstraintLayout rootView,
      @Nullable IconButton assessmentButton, @Nullable LabelBadge badgeNew,
      @Nullable ConstraintLayout constraintLayout2, @Nullable ConstraintLayout constraintLayout3,
      @Nullable MaterialDivider divider1, @Nullable LinearLayout drawingTool,
      @NonNull IconButton eraseButton, @NonNull IconButton fillable,
      @NonNull IconButton freeLineButton, @Nullable IconButton home, @NonNull IconButton mathButton,
      @Nullable IconButton nextPageButton, @Nullable TextButton pagePickerButton,
      @Nullable LinearLayout pagePickerContainer, @Nullable IconButton pointerButton,
      @Nullable IconButton previousPageButton, @NonNull IconButton redoButtonTool,
      @NonNull IconButton selectorButton, @NonNull PathDataView shapeButton,
      @NonNull IconButton textButton, @NonNull IconButton undoButtonTool) {
    this.rootView = rootView;
    this.assessmentButton = assessmentButton;
    this.badgeNew = badgeNew;
    this.constraintLayout2 = constraintLayout2;
    this.constraintLayout3 = constraintLayout3;
    this.divider1 = divider1;
    this.drawingTool = drawingTool;
    this.eraseButton = eraseButton;
    this.fillable = fillable;
    this.freeLineButton = freeLineButton;
    this.home = home;
    this.mathButton = mathButton;
    this.nextPageButton = nextPageButton;
    this.pagePickerButton = pagePickerButton;
    this.pagePickerContainer = pagePickerContainer;
    this.pointerButton = pointerButton;
    this.previousPageButton = previousPageButton;
    this.redoButtonTool = redoButtonTool;
    this.selectorButton = selectorButton;
    this.shapeButton = shapeButton;
    this.textButton = textButton;
    this.undoButtonTool = undoButtonTool;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and leaves the root detached, so the root's layout_ attributes have no
   * parent to produce LayoutParams from.
   */
  @NonNull
  public static LayoutBoardToolsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true requires a non-null parent, since addView is then called on it.
   */
  @NonNull
  public static LayoutBoardToolsToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the toolbar's own root rather than
    // the parent. parent is still passed so the root gets LayoutParams suited to that parent's
    // type.
    View root = inflater.inflate(R.layout.layout_board_tools_toolbar, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation keeps root pointing at the toolbar itself, which is the
      // view bind needs.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds the binding from an inflated toolbar root. rootView must be a ConstraintLayout, or the
   * cast at the end throws ClassCastException.
   */
  @NonNull
  public static LayoutBoardToolsToolbarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id records the ID of the required view being checked. A break leaves this block and jumps
    // straight to the throw below, with id naming the first absent required view.
    missingId: {
      // Views absent from some layout variants are optional and may be null.
      IconButton assessmentButton = ViewBindings.findChildViewById(rootView, R.id.assessment_button);

      LabelBadge badgeNew = ViewBindings.findChildViewById(rootView, R.id.badge_new);

      ConstraintLayout constraintLayout2 = ViewBindings.findChildViewById(rootView, R.id.constraintLayout2);

      ConstraintLayout constraintLayout3 = ViewBindings.findChildViewById(rootView, R.id.constraintLayout3);

      MaterialDivider divider1 = ViewBindings.findChildViewById(rootView, R.id.divider1);

      LinearLayout drawingTool = ViewBindings.findChildViewById(rootView, R.id.drawing_tool);

      // Required views are checked in a fixed order. If eraseButton exists but fillable does not,
      // id is R.id.fillable at the break and the exception names fillable, not any later absent
      // view.
      id = R.id.eraseButton;
      IconButton eraseButton = ViewBindings.findChildViewById(rootView, id);
      if (eraseButton == null) {
        break missingId;
      }

      id = R.id.fillable;
      IconButton fillable = ViewBindings.findChildViewById(rootView, id);
      if (fillable == null) {
        break missingId;
      }

      id = R.id.freeLineButton;
      IconButton freeLineButton = ViewBindings.findChildViewById(rootView, id);
      if (freeLineButton == null) {
        break missingId;
      }

      IconButton home = ViewBindings.findChildViewById(rootView, R.id.home);

      id = R.id.mathButton;
      IconButton mathButton = ViewBindings.findChildViewById(rootView, id);
      if (mathButton == null) {
        break missingId;
      }

      IconButton nextPageButton = ViewBindings.findChildViewById(rootView, R.id.next_page_button);

      TextButton pagePickerButton = ViewBindings.findChildViewById(rootView, R.id.page_picker_button);

      LinearLayout pagePickerContainer = ViewBindings.findChildViewById(rootView, R.id.page_picker_container);

      IconButton pointerButton = ViewBindings.findChildViewById(rootView, R.id.pointerButton);

      IconButton previousPageButton = ViewBindings.findChildViewById(rootView, R.id.previous_page_button);

      id = R.id.redoButtonTool;
      IconButton redoButtonTool = ViewBindings.findChildViewById(rootView, id);
      if (redoButtonTool == null) {
        break missingId;
      }

      id = R.id.selectorButton;
      IconButton selectorButton = ViewBindings.findChildViewById(rootView, id);
      if (selectorButton == null) {
        break missingId;
      }

      id = R.id.shapeButton;
      // The lookup is generic, so its result is typed as PathDataView here; a view of another
      // class under this ID fails with ClassCastException at this assignment.
      PathDataView shapeButton = ViewBindings.findChildViewById(rootView, id);
      if (shapeButton == null) {
        break missingId;
      }

      id = R.id.textButton;
      IconButton textButton = ViewBindings.findChildViewById(rootView, id);
      if (textButton == null) {
        break missingId;
      }

      id = R.id.undoButtonTool;
      IconButton undoButtonTool = ViewBindings.findChildViewById(rootView, id);
      if (undoButtonTool == null) {
        break missingId;
      }

      // Reached only when every required lookup succeeded; the optional views are passed on as
      // found, whether null or not.
      return new LayoutBoardToolsToolbarBinding((ConstraintLayout) rootView, assessmentButton,
          badgeNew, constraintLayout2, constraintLayout3, divider1, drawingTool, eraseButton,
          fillable, freeLineButton, home, mathButton, nextPageButton, pagePickerButton,
          pagePickerContainer, pointerButton, previousPageButton, redoButtonTool, selectorButton,
          shapeButton, textButton, undoButtonTool);
    }
    // Resolves the numeric ID to its package:type/entry name so the message is readable, e.g.
    // com.zalrorex.liveboard:id/eraseButton.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning means bind never hands back a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
