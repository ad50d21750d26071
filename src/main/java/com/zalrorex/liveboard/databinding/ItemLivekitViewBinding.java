/*
 * Keeps typed references to the item_livekit_view layout: a constraint layout root holding a frame
 * layout, a background view, a recycler view and four included sub-layouts. Each sub-layout is
 * wrapped in its own binding: three call-control variants (full screen, horizontal, vertical) and
 * the minimized bar. bind finds each direct id, then calls the nested binding's bind on the found
 * view, so one call binds the whole tree. A missing view fails with a NullPointerException, either
 * from this bind or from a nested bind.
 */
package com.zalrorex.liveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrorex.liveboard.R;

public final class ItemLivekitViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout dragger;

  @NonNull
  public final View fullScreenBackground;

  @NonNull
  public final LayoutLivekitCallControlsFullScreenBinding fullScreenControllers;

  @NonNull
  public final LayoutLivekitCallControlsHorizontalBinding gridViewControllers;

  /**
   * Nested binding for the included minimized bar; its fields reach that bar's buttons and texts
   * without separate lookups.
   */
  @NonNull
  public final ItemLivekitMinimizedBinding minimizedBarView;

  /**
   * The same object as rootView. bind casts the root instead of searching for it, so both getters
   * return one view.
   */
  @NonNull
  public final ConstraintLayout rootVideoView;

  @NonNull
  public final LayoutLivekitCallControlsVerticalBinding speakerViewControllers;

  @NonNull
  public final RecyclerView videoView;

  private ItemLivekitViewBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout dragger,
      @NonNull View fullScreenBackground,
      @NonNull LayoutLivekitCallControlsFullScreenBinding fullScreenControllers,
      @NonNull LayoutLivekitCallControlsHorizontalBinding gridViewControllers,
      @NonNull ItemLivekitMinimizedBinding minimizedBarView, @NonNull ConstraintLayout rootVideoView,
      @NonNull LayoutLivekitCallControlsVerticalBinding speakerViewControllers,
      @NonNull RecyclerView videoView) {
    this.rootView = rootView;
    this.dragger = dragger;
    this.fullScreenBackground = fullScreenBackground;
    this.fullScreenControllers = fullScreenControllers;
    this.gridViewControllers = gridViewControllers;
    this.minimizedBarView = minimizedBarView;
    this.rootVideoView = rootVideoView;
    this.speakerViewControllers = speakerViewControllers;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLivekitViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach false, then attaches only on request; attachToParent true requires a
   * non-null parent, or addView throws NullPointerException.
   */
  @NonNull
  public static ItemLivekitViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_livekit_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Mixes plain lookups with nested binds, and id is updated before each lookup, so a break names
   * the first missing direct child.
   */
  @NonNull
  public static ItemLivekitViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.dragger;
      FrameLayout dragger = ViewBindings.findChildViewById(rootView, id);
      if (dragger == null) {
        break missingId;
      }

      id = R.id.full_screen_background;
      View fullScreenBackground = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenBackground == null) {
        break missingId;
      }

      id = R.id.full_screen_controllers;
      View fullScreenControllers = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenControllers == null) {
        break missingId;
      }
      // Calls the nested bind at once, so a view missing inside the full-screen controls throws
      // from that bind with its own id. That happens before later siblings such as videoView are
      // checked.
      LayoutLivekitCallControlsFullScreenBinding binding_fullScreenControllers = LayoutLivekitCallControlsFullScreenBinding.bind(fullScreenControllers);

      id = R.id.grid_view_controllers;
      View gridViewControllers = ViewBindings.findChildViewById(rootView, id);
      if (gridViewControllers == null) {
        break missingId;
      }
      LayoutLivekitCallControlsHorizontalBinding binding_gridViewControllers = LayoutLivekitCallControlsHorizontalBinding.bind(gridViewControllers);

      id = R.id.minimized_bar_view;
      View minimizedBarView = ViewBindings.findChildViewById(rootView, id);
      if (minimizedBarView == null) {
        break missingId;
      }
      // Binds the minimized bar with ItemLivekitMinimizedBinding.bind, which requires that
      // included view to be a ConstraintLayout holding all eight of its children.
      ItemLivekitMinimizedBinding binding_minimizedBarView = ItemLivekitMinimizedBinding.bind(minimizedBarView);

      // Reuses the root for rootVideoView, because findChildViewById only searches the views below
      // the root and would never find it.
      ConstraintLayout rootVideoView = (ConstraintLayout) rootView;

      id = R.id.speaker_view_controllers;
      View speakerViewControllers = ViewBindings.findChildViewById(rootView, id);
      if (speakerViewControllers == null) {
        break missingId;
      }
      LayoutLivekitCallControlsVerticalBinding binding_speakerViewControllers = LayoutLivekitCallControlsVerticalBinding.bind(speakerViewControllers);

      id = R.id.videoView;
      RecyclerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      return new ItemLivekitViewBinding((ConstraintLayout) rootView, dragger, fullScreenBackground,
          binding_fullScreenControllers, binding_gridViewControllers, binding_minimizedBarView, rootVideoView,
          binding_speakerViewControllers, videoView);
    }
    // Reached only through a break. It reports a direct child of this layout; failures inside
    // nested binds have already thrown their own exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
