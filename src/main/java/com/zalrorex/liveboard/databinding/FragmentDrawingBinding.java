/*
 * Gives typed access to six views of the fragment_drawing layout under a FrameLayout root: a
 * DrawingView, a MiniMapView, a LinearLayout, a DraggablePointerView, a second FrameLayout and a
 * TextView. Both inflate overloads produce the view tree and end in bind. bind resolves the ids in
 * declaration order and returns a new instance only when all six are present; otherwise it throws,
 * naming the first missing id. The binding stores references only and adds no behavior to the
 * views.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.drawing.DrawingView;
import com.zalrorex.liveboard.drawing.MiniMapView;
import com.zalrorex.liveboard.widget.DraggablePointerView;

public final class FragmentDrawingBinding implements ViewBinding {
  /**
   * The root is typed as FrameLayout, so getRoot() returns it without a cast at call sites.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout draggableActionsContainer;

  @NonNull
  public final DraggablePointerView draggablePointerView;

  @NonNull
  public final DrawingView drawingView;

  /**
   * miniMapContainer and miniMapView are each found by searching from rootView, not from each
   * other, so each must carry its own id in the layout.
   */
  @NonNull
  public final LinearLayout miniMapContainer;

  @NonNull
  public final MiniMapView miniMapView;

  @NonNull
  public final TextView zoomInfoLabel;

  private FragmentDrawingBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout draggableActionsContainer,
      @NonNull DraggablePointerView draggablePointerView, @NonNull DrawingView drawingView,
      @NonNull LinearLayout miniMapContainer, @NonNull MiniMapView miniMapView,
      @NonNull TextView zoomInfoLabel) {
    this.rootView = rootView;
    this.draggableActionsContainer = draggableActionsContainer;
    this.draggablePointerView = draggablePointerView;
    this.drawingView = drawingView;
    this.miniMapContainer = miniMapContainer;
    this.miniMapView = miniMapView;
    this.zoomInfoLabel = zoomInfoLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDrawingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned value is the layout's root and not parent; bind casts
    // this view.
    View root = inflater.inflate(R.layout.fragment_drawing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDrawingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // These ids use the camelCase names from the layout, and the field names match them exactly.
      id = R.id.draggableActionsContainer;
      FrameLayout draggableActionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (draggableActionsContainer == null) {
        break missingId;
      }

      id = R.id.draggablePointerView;
      DraggablePointerView draggablePointerView = ViewBindings.findChildViewById(rootView, id);
      if (draggablePointerView == null) {
        break missingId;
      }

      id = R.id.drawingView;
      DrawingView drawingView = ViewBindings.findChildViewById(rootView, id);
      if (drawingView == null) {
        break missingId;
      }

      id = R.id.miniMapContainer;
      LinearLayout miniMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (miniMapContainer == null) {
        break missingId;
      }

      id = R.id.miniMapView;
      MiniMapView miniMapView = ViewBindings.findChildViewById(rootView, id);
      if (miniMapView == null) {
        break missingId;
      }

      // This is the last required lookup. A break here means every other view resolved and only
      // zoomInfoLabel is absent.
      id = R.id.zoomInfoLabel;
      TextView zoomInfoLabel = ViewBindings.findChildViewById(rootView, id);
      if (zoomInfoLabel == null) {
        break missingId;
      }

      // The cast to FrameLayout throws a ClassCastException if bind is given a root of another
      // type, even when its children carry all six ids.
      return new FragmentDrawingBinding((FrameLayout) rootView, draggableActionsContainer,
          draggablePointerView, drawingView, miniMapContainer, miniMapView, zoomInfoLabel);
    }
    // Like the other bindings, a missing view is reported as a NullPointerException whose message
    // holds the resource name of the failed id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
