/*
 * A row of floating action buttons that reports each tap to one OnItemClickListener and manages
 * three pop-out groups of sub-buttons: shapes, image insertion and pointer styles. Every group has
 * an open flag. A tap on a plain tool closes any open group, and a tap on a chooser closes the
 * other two groups and then toggles its own. Tapping a sub-button maps its view id to an
 * ActionType, reports it and closes the group. The last shape and pointer picked are kept so
 * setButtonSelected can show their icons, and before Lollipop the wrapping containers, not the
 * buttons, are the views that are animated and tapped.
 */
package com.zalrorex.liveboard.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.data.ToolbarAction;
import com.zalrorex.liveboard.data.ToolbarAction.ActionType;
import com.zalrorex.liveboard.util.AnimationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Toolbar extends FrameLayout {
    private static final int BUTTONS_SHOW_START_OFFSET = 500;
    private static final int BUTTONS_HIDE_START_OFFSET = 0;

    /**
     * Tool ids accepted by setButtonSelected, where each id picks both the button to restyle and
     * where its icon comes from.
     */
    public static final int MARKER = 0;
    public static final int SHAPE = 1;
    public static final int ERASE = 2;
    public static final int TEXT = 3;
    public static final int HIGHLIGHTER = 4;
    public static final int POINTER = 5;

    private FloatingActionButton mMarkerButton;
    private FloatingActionButton mHighlighterButton;
    private FloatingActionButton mPointerChooserButton;
    /**
     * Wrappers around the two pointer sub-buttons; before Lollipop setPointerButtonsVisibility
     * hides these instead of the buttons.
     */
    private View mPointLineButtonContainer;
    private FloatingActionButton mPointLineButton;
    private View mPointDotButtonContainer;
    private FloatingActionButton mPointDotButton;

    private FloatingActionButton mShapeChooserButton;
    private FloatingActionButton mEraseButton;
    private FloatingActionButton mTextButton;
    private FloatingActionButton mColorButton;
    private FloatingActionButton mInsertImageButton;
    private FloatingActionButton mUndoButton;
    private FloatingActionButton mRedoButton;
    private FloatingActionButton mBackgroundPickerButton;
    /**
     * Its on-screen rect is what getVisibleRect reports.
     */
    private View mToolbarContainer;
    /**
     * Panel holding the shape sub-buttons; it is centred again under the shape chooser each time
     * the group opens.
     */
    private View mShapeTools;
    /**
     * Views animated when the shape group opens or closes: the buttons themselves from Lollipop
     * on, their containers before that. The image and pointer lists below follow the same rule.
     */
    private List<View> mShapeButtons;
    private List<View> mInsertImageActionButtons;
    private View mInsertImageTools;
    /**
     * Top-level buttons, collected in a fixed order in onFinishInflate.
     */
    private List<View> mButtons;
    /**
     * Open flags for the three groups; every top-level tap closes the groups it does not toggle,
     * so taps leave at most one group open.
     */
    private boolean mShapeButtonsOpen;
    private boolean mInsertImageButtonsOpen;
    private boolean mPointerButtonsOpen;

    /**
     * Top-level tap handlers do nothing while this is null, so no group opens or closes until
     * setOnItemClickListener has been called.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Icon per shape type, shown on the shape chooser while it is selected.
     */
    private Map<ActionType, Integer> mShapeDrawablIds = new HashMap<>();
    /**
     * Icon per pointer type, shown on the pointer chooser while it is selected.
     */
    private Map<ActionType, Integer> mPointerDrawableIds = new HashMap<>();
    /**
     * Icons keyed by the tool ids above, for tools whose icon does not depend on a sub-choice;
     * SHAPE has no entry.
     */
    private SparseArray<Integer> mDrawingToolDrawableIds = new SparseArray<>();

    /**
     * Last shape picked from the shape group; setButtonSelected(SHAPE, true) reads it to choose
     * the icon.
     */
    private ActionType mShapeActionType;
    /**
     * Last pointer style picked; setButtonSelected(POINTER, true) reads it to choose the icon.
     */
    private ActionType mPointerType;
    private List<View> mPointerButtons;
    private View mPointerTools;
    /**
     * Read from resources in onFinishInflate; it tints the icon of a selected button and fills the
     * background of an unselected one, trading places with white.
     */
    private int mButtonDefaultBackgroundColor;

    /**
     * The constructors only delegate; child views are looked up in onFinishInflate, once inflation
     * has created them.
     */
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from Lollipop, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The casts expect the layout to declare these ids as FloatingActionButtons; an id the
        // layout lacks gives null, and attaching its listener below then throws.
        mMarkerButton = (FloatingActionButton)findViewById(R.id.marker_button);
        mHighlighterButton = (FloatingActionButton)findViewById(R.id.highlighter_button);
        mPointerChooserButton = (FloatingActionButton)findViewById(R.id.pointer_chooser_button);
        mPointLineButtonContainer = findViewById(R.id.point_line_button_container);
        mPointLineButton = (FloatingActionButton)findViewById(R.id.point_line_button);
        mPointDotButtonContainer = findViewById(R.id.point_dot_button_container);
        mPointDotButton = (FloatingActionButton)findViewById(R.id.point_dot_button);

        mShapeChooserButton = (FloatingActionButton)findViewById(R.id.shape_button);
        mEraseButton = (FloatingActionButton)findViewById(R.id.erase_button);
        mTextButton = (FloatingActionButton)findViewById(R.id.text_button);
        mColorButton = (FloatingActionButton)findViewById(R.id.color_picker_button);
        mInsertImageButton = (FloatingActionButton)findViewById(R.id.insert_image_button);
        mUndoButton = (FloatingActionButton)findViewById(R.id.undo_button);
        mRedoButton = (FloatingActionButton)findViewById(R.id.redo_button);
        mBackgroundPickerButton = (FloatingActionButton)findViewById(R.id.background_picker_button);

        mToolbarContainer = findViewById(R.id.toolbar_container);
        mShapeTools = findViewById(R.id.shape_tools);
        mInsertImageTools = findViewById(R.id.insert_image_tools);
        mPointerTools = findViewById(R.id.pointer_tools);

        // Plain tool taps report first and then close every open group, so no sub-button panel
        // stays up after switching tool.
        mMarkerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMarkerClick();
                    hideShapeButtonsIfOpen();
                    hideInsertImageActionButtonsIfOpen();
                    hidePointerButtonsIfOpen();
                }
            }
        });
        mHighlighterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onHighlighterClick();
                    hideShapeButtonsIfOpen();
                    hideInsertImageActionButtonsIfOpen();
                    hidePointerButtonsIfOpen();
                }
            }
        });
        // Chooser taps close the other two groups, report onChooserClick, then open or close their
        // own group according to its flag.
        mPointerChooserButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    hideShapeButtonsIfOpen();
                    hideInsertImageActionButtonsIfOpen();
                    mOnItemClickListener.onChooserClick();
                    if (mPointerButtonsOpen) {
                        hidePointerButtons();
                    } else {
                        showPointerButtons();
                    }
                }
            }
        });
        mShapeChooserButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    hideInsertImageActionButtonsIfOpen();
                    hidePointerButtonsIfOpen();
                    mOnItemClickListener.onChooserClick();
                    if (mShapeButtonsOpen) {
                       hideShapeButtons();
                    } else {
                        showShapeButtons();
                    }
                }
            }
        });
        mEraseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onEraserClick();
                    hideShapeButtonsIfOpen();
                    hideInsertImageActionButtonsIfOpen();
                    hidePointerButtonsIfOpen();
                }
            }
        });
        mTextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onTextClick();
                    hideShapeButtonsIfOpen();
                    hideInsertImageActionButtonsIfOpen();
                    hidePointerButtonsIfOpen();
                }
            }
        });
        mColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onColorClick();
                    hideShapeButtonsIfOpen();
                    hideInsertImageActionButtonsIfOpen();
                    hidePointerButtonsIfOpen();
                }
            }
        });
        // Insert-image reports the chooser tap before closing the other groups, the reverse of the
        // pointer and shape choosers.
        mInsertImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {

                    mOnItemClickListener.onChooserClick();
                    hideShapeButtonsIfOpen();
                    hidePointerButtonsIfOpen();
                    if (mInsertImageButtonsOpen) {
                        hideInsertImageActionButtons();
                    } else {
                        showInsertImageActionButtons();
                    }
                }
            }
        });
        mUndoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onUndoClick();
                    hideShapeButtonsIfOpen();
                    hideInsertImageActionButtonsIfOpen();
                    hidePointerButtonsIfOpen();
                }
            }
        });
        mRedoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onRedoClick();
                    hideShapeButtonsIfOpen();
                    hideInsertImageActionButtonsIfOpen();
                    hidePointerButtonsIfOpen();
                }
            }
        });
        mBackgroundPickerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onBackgroundPickerClick();
                    hideShapeButtonsIfOpen();
                    hideInsertImageActionButtonsIfOpen();
                    hidePointerButtonsIfOpen();
                }
            }
        });

        // Buttons are only added to this list here; it is not modified anywhere else in this
        // class.
        mButtons = new ArrayList<>();
        mButtons.add(mMarkerButton);
        mButtons.add(mHighlighterButton);
        mButtons.add(mPointerChooserButton);
        mButtons.add(mShapeChooserButton);
        mButtons.add(mEraseButton);
        mButtons.add(mTextButton);
        mButtons.add(mInsertImageButton);
        mButtons.add(mColorButton);
        mButtons.add(mBackgroundPickerButton);
        mButtons.add(mUndoButton);
        mButtons.add(mRedoButton);

        // Both the sub-buttons and their containers are collected; the API check below keeps one
        // of the two sets.
        List<View> shapeButtons = new ArrayList<>();
        shapeButtons.add(findViewById(R.id.shape_rectangle_button));
        shapeButtons.add(findViewById(R.id.shape_circle_button));
        shapeButtons.add(findViewById(R.id.shape_oval_button));
        shapeButtons.add(findViewById(R.id.shape_line_button));
        shapeButtons.add(findViewById(R.id.shape_marker_button));

        List<View> insertImageActionButtons = new ArrayList<>();
        insertImageActionButtons.add(findViewById(R.id.pick_image_button));
        insertImageActionButtons.add(findViewById(R.id.camera_button));

        List<View> pointerButtons = new ArrayList<>();
        pointerButtons.add(findViewById(R.id.point_line_button));
        pointerButtons.add(findViewById(R.id.point_dot_button));

        List<View> shapeButtonsContainers = new ArrayList<>();
        shapeButtonsContainers.add(findViewById(R.id.shape_rectangle_button_container));
        shapeButtonsContainers.add(findViewById(R.id.shape_circle_button_container));
        shapeButtonsContainers.add(findViewById(R.id.shape_oval_button_container));
        shapeButtonsContainers.add(findViewById(R.id.shape_line_button_container));
        shapeButtonsContainers.add(findViewById(R.id.shape_marker_button_container));

        List<View> insertImageActionButtonsContainers = new ArrayList<>();
        insertImageActionButtonsContainers.add(findViewById(R.id.pick_image_button_container));
        insertImageActionButtonsContainers.add(findViewById(R.id.camera_button_container));

        List<View> pointerButtonsContainers = new ArrayList<>();
        pointerButtonsContainers.add(findViewById(R.id.point_line_button_container));
        pointerButtonsContainers.add(findViewById(R.id.point_dot_button_container));

        // Keys must match what getShapeButtonActionType returns, or setButtonSelected would find
        // no icon for the picked shape.
        mShapeDrawablIds.put(ActionType.ACTION_RECTANGLE, R.drawable.ic_shape_rectangle);
        mShapeDrawablIds.put(ActionType.ACTION_CIRCLE, R.drawable.ic_shape_circle);
        mShapeDrawablIds.put(ActionType.ACTION_OVAL, R.drawable.ic_shape_oval);
        mShapeDrawablIds.put(ActionType.ACTION_LINE, R.drawable.ic_shape_line);
        mShapeDrawablIds.put(ActionType.ACTION_RECOGNIZABLE_FREE, R.drawable.ic_shape_marker);

        mPointerDrawableIds.put(ActionType.ACTION_POINT_LINE, R.drawable.ic_point_line);
        mPointerDrawableIds.put(ActionType.ACTION_POINT_DOT, R.drawable.ic_point_dot);

        // SHAPE is absent because setButtonSelected takes shape icons from mShapeDrawablIds
        // instead.
        mDrawingToolDrawableIds.put(MARKER, R.drawable.ic_marker);
        mDrawingToolDrawableIds.put(HIGHLIGHTER, R.drawable.ic_highlighter);
        mDrawingToolDrawableIds.put(ERASE, R.drawable.ic_eraser);
        mDrawingToolDrawableIds.put(POINTER, R.drawable.ic_pointer_chooser);
        mDrawingToolDrawableIds.put(TEXT, R.drawable.ic_text);

        // ContextCompat resolves the colour resource the same way on every API level.
        mButtonDefaultBackgroundColor = ContextCompat.getColor(getContext(), R.color.toolbar_button_background_color);

        // Works for a button or a container id, stores the shape for later icon lookup, reports it
        // and closes the shape group.
        final OnClickListener shapeButtonClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                mShapeActionType = getShapeButtonActionType(v.getId());
                mOnItemClickListener.onShapeClick(mShapeActionType);
                hideShapeButtons();
            }
        };
        // The picked image action is reported but not stored, because no icon depends on it.
        final OnClickListener insertImageClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionType actionType = getBackgroundActionType(v.getId());
                mOnItemClickListener.onInsertImageClick(actionType);
                hideInsertImageActionButtons();
            }
        };
        // Stores the pointer style so setButtonSelected(POINTER, true) can show its icon, then
        // reports it and closes the group.
        final OnClickListener pointerButtonClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                mPointerType = getPointerActionType(v.getId());
                mOnItemClickListener.onPointerClick(mPointerType);
                hidePointerButtons();
            }
        };

        // Before Lollipop each container starts invisible and carries the listener, while its
        // inner button is set visible but disabled. The getXActionType methods therefore also map
        // container ids.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mShapeButtons = shapeButtonsContainers;
            mInsertImageActionButtons = insertImageActionButtonsContainers;
            mPointerButtons = pointerButtonsContainers;
            for (View buttonContainer : shapeButtonsContainers) {
                buttonContainer.setVisibility(View.INVISIBLE);
                // Expects the FloatingActionButton to be the container's first child.
                View button = ((ViewGroup) buttonContainer).getChildAt(0);
                ((FloatingActionButton)button).setColorFilter(mButtonDefaultBackgroundColor, PorterDuff.Mode.MULTIPLY);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(false);
                buttonContainer.setOnClickListener(shapeButtonClickListener);
            }
            // Same setup for the two image-insert containers.
            for (View buttonContainer : insertImageActionButtonsContainers) {
                buttonContainer.setVisibility(View.INVISIBLE);
                View button = ((ViewGroup) buttonContainer).getChildAt(0);
                ((FloatingActionButton) button).setColorFilter(mButtonDefaultBackgroundColor, PorterDuff.Mode.MULTIPLY);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(false);
                buttonContainer.setOnClickListener(insertImageClickListener);
            }
            // Same setup for the two pointer containers.
            for (View buttonContainer : pointerButtonsContainers) {
                buttonContainer.setVisibility(View.INVISIBLE);
                View button = ((ViewGroup) buttonContainer).getChildAt(0);
                ((FloatingActionButton) button).setColorFilter(mButtonDefaultBackgroundColor, PorterDuff.Mode.MULTIPLY);
                button.setVisibility(View.VISIBLE);
                button.setEnabled(false);
                buttonContainer.setOnClickListener(pointerButtonClickListener);
            }
        } else {
            // From Lollipop on the buttons themselves are animated and tapped, and their initial
            // visibility is left to the layout.
            mShapeButtons = shapeButtons;
            mInsertImageActionButtons = insertImageActionButtons;
            mPointerButtons = pointerButtons;
            for (View shapeButton : shapeButtons) {
                ((FloatingActionButton)shapeButton).setColorFilter(mButtonDefaultBackgroundColor, PorterDuff.Mode.MULTIPLY);
                shapeButton.setOnClickListener(shapeButtonClickListener);
            }
            for (View backgroundActionButton : insertImageActionButtons) {
                ((FloatingActionButton) backgroundActionButton).setColorFilter(mButtonDefaultBackgroundColor, PorterDuff.Mode.MULTIPLY);
                backgroundActionButton.setOnClickListener(insertImageClickListener);
            }
            for (View pointerActionButton : pointerButtons) {
                ((FloatingActionButton) pointerActionButton).setColorFilter(mButtonDefaultBackgroundColor, PorterDuff.Mode.MULTIPLY);
                pointerActionButton.setOnClickListener(pointerButtonClickListener);
            }
        }
    }

    /**
     * Set this before any sub-button can be tapped, since those handlers call the listener without
     * first checking it.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Exposes the undo button itself so the host can change its state.
     */
    public FloatingActionButton getUndoButton() { return mUndoButton; }

    public FloatingActionButton getRedoButton() { return mRedoButton; }

    public FloatingActionButton getBackgroundPickerButton() {
        return mBackgroundPickerButton;
    }

    /**
     * Restyles one tool button. Selected means a white background with the icon tinted the default
     * colour; unselected swaps the two. For example, setButtonSelected(MARKER, true) shows
     * ic_marker tinted the default colour on white, and passing false shows it in white on the
     * default colour. For SHAPE and POINTER the selected icon is the last sub-choice picked.
     */
    public void setButtonSelected(int drawingToolId, boolean isSelected) {
        int buttonSelectedDrawableColor = (isSelected ? mButtonDefaultBackgroundColor : Color.WHITE);
        int buttonSelectedBackgroundColor = (isSelected ? Color.WHITE : mButtonDefaultBackgroundColor);
        int drawableId;
        // Only shape and pointer icons change with selection; an unselected shape or pointer
        // chooser falls back to its generic icon.
        if (drawingToolId == SHAPE) {
            drawableId = isSelected ? mShapeDrawablIds.get(mShapeActionType) : R.drawable.ic_shape_unselected;
        } else if (drawingToolId == POINTER) {
            drawableId = isSelected ? mPointerDrawableIds.get(mPointerType) : R.drawable.ic_pointer_chooser;
        } else {
            // Other tools keep one icon and change only colours.
            drawableId = mDrawingToolDrawableIds.get(drawingToolId);
        }

        FloatingActionButton button;
        switch (drawingToolId) {
            case MARKER:
                button = mMarkerButton;
                break;
            case SHAPE:
                button = mShapeChooserButton;
                break;
            case ERASE:
                button = mEraseButton;
                break;
            case TEXT:
                button = mTextButton;
                break;
            case HIGHLIGHTER:
                button = mHighlighterButton;
                break;
            case POINTER:
                button = mPointerChooserButton;
                break;
            default:
                return;
        }
        // The drawable is resolved before the button is touched, so the filter, image and tint
        // below are applied together.
        final Drawable drawable = ContextCompat.getDrawable(getContext(),drawableId);
        // MULTIPLY by white leaves each colour channel as drawn, while the default colour darkens
        // the icon toward that hue.
        button.setColorFilter(buttonSelectedDrawableColor, PorterDuff.Mode.MULTIPLY);
        button.setImageDrawable(drawable);
        button.setBackgroundTintList(ColorStateList.valueOf(buttonSelectedBackgroundColor));
    }

    /**
     * Centres the shape panel horizontally on the chooser, sets the open flag, then animates every
     * sub-button in.
     */
    private void showShapeButtons() {
        Rect rect = new Rect();
        mShapeChooserButton.getGlobalVisibleRect(rect);
        // Width is halved with integer division. For example, a chooser centre at x=300 and a
        // panel 121 wide give 300 - 60 = 240.
        float bgX = rect.centerX() - mShapeTools.getWidth() / 2;
        // setX is skipped when the panel is already at the target, so repeated opens do not move
        // it.
        if (mShapeTools.getX() != bgX) {
            mShapeTools.setX(bgX);
        }

        mShapeButtonsOpen = true;
        int shapeButtonsCount = mShapeButtons.size();
        for (int i = 0; i < shapeButtonsCount; i++) {
            View shapeButton = mShapeButtons.get(i);
            animateButtonShow(shapeButton, 0);
        }
    }

    private void hideShapeButtons() {
        mShapeButtonsOpen = false;
        // Hides in the reverse of the showing order.
        for (int i = mShapeButtons.size() - 1; i >= 0; i--) {
            View shapeButton = mShapeButtons.get(i);
            animateButtonHide(shapeButton, 0);
        }
    }

    /**
     * Closes the shape panel only when it is open, so no hide animation runs on buttons that are
     * already hidden.
     */
    public void hideShapeButtonsIfOpen() {
        if (mShapeButtonsOpen) {
            hideShapeButtons();
        }
    }

    /**
     * Same centring and show steps as the shape group, applied to the image-insert panel.
     */
    private void showInsertImageActionButtons() {
        Rect rect = new Rect();
        mInsertImageButton.getGlobalVisibleRect(rect);
        float bgX = rect.centerX() - mInsertImageTools.getWidth() / 2;
        if (mInsertImageTools.getX() != bgX) {
            mInsertImageTools.setX(bgX);
        }

        for (View button : mInsertImageActionButtons) {
            animateButtonShow(button, 0);
        }
        // Here the flag is set after the animations start, while the shape and pointer groups set
        // it before.
        mInsertImageButtonsOpen = true;
    }

    private void hideInsertImageActionButtons() {
        for (int i = mInsertImageActionButtons.size() - 1; i >= 0; i--) {
            View button = mInsertImageActionButtons.get(i);
            animateButtonHide(button, 0);
        }
        mInsertImageButtonsOpen = false;
    }

    /**
     * Closes the image panel only when it is open.
     */
    public void hideInsertImageActionButtonsIfOpen() {
        if (mInsertImageButtonsOpen) {
            hideInsertImageActionButtons();
        }
    }

    /**
     * Same centring and show steps, applied to the pointer panel.
     */
    private void showPointerButtons() {
        Rect rect = new Rect();
        mPointerChooserButton.getGlobalVisibleRect(rect);
        float bgX = rect.centerX() - mPointerTools.getWidth() / 2;
        if (mPointerTools.getX() != bgX) {
            mPointerTools.setX(bgX);
        }

        mPointerButtonsOpen = true;
        for (View button : mPointerButtons) {
            animateButtonShow(button, 0);
        }
    }

    private void hidePointerButtons() {
        mPointerButtonsOpen = false;
        for (int i = mPointerButtons.size() - 1; i >= 0; i--) {
            View button = mPointerButtons.get(i);
            animateButtonHide(button, 0);
        }
    }

    /**
     * Closes the pointer panel only when it is open.
     */
    public void hidePointerButtonsIfOpen() {
        if (mPointerButtonsOpen) {
            hidePointerButtons();
        }
    }

    /**
     * Only GONE is special. It hides the chooser, makes both pointer sub-views invisible without
     * animation and clears the open flag, so the next chooser tap opens the group again. Any other
     * value, even INVISIBLE, just makes the chooser visible and leaves the sub-buttons closed.
     */
    public void setPointerButtonsVisibility(int visibility) {
        if (visibility == View.GONE) {
            mPointerChooserButton.setVisibility(View.GONE);
            // Hides whichever views onFinishInflate chose as the animated set for this API level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mPointLineButtonContainer.setVisibility(View.INVISIBLE);
                mPointDotButtonContainer.setVisibility(View.INVISIBLE);
            } else {
                mPointLineButton.setVisibility(View.INVISIBLE);
                mPointDotButton.setVisibility(View.INVISIBLE);
            }
            mPointerButtonsOpen = false;
        } else {
            mPointerChooserButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a new Rect on each call, in screen coordinates, covering only the visible part of
     * the container.
     */
    public Rect getVisibleRect() {
        Rect rect = new Rect();
        mToolbarContainer.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * Same as getVisibleRect, but for the colour button.
     */
    public Rect getColorButtonRect() {
        Rect rect = new Rect();
        mColorButton.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * Same as getVisibleRect, but for the background picker button.
     */
    public Rect getBackgroundButtonRect() {
        Rect rect = new Rect();
        mBackgroundPickerButton.getGlobalVisibleRect(rect);
        return rect;
    }

    /**
     * The centre-x getters below share getViewCenterX.
     */
    public int getMarkerButtonCenterX() {
        return getViewCenterX(mMarkerButton);
    }

    public int getHighlighterButtonCenterX() {
        return getViewCenterX(mHighlighterButton);
    }

    public int getShapeButtonCetnerX() {
        return getViewCenterX(mShapeChooserButton);
    }

    public int getEraseButtonCenterX() {
        return getViewCenterX(mEraseButton);
    }

    /**
     * Uses the visible rect in screen coordinates, so a partly clipped view gives the centre of
     * its visible part.
     */
    private int getViewCenterX(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.centerX();
    }

    /**
     * Enables the view before its show animation so it takes taps; every caller in this class
     * passes an offset of 0.
     */
    private void animateButtonShow(View button, int startOffSet) {
        button.setEnabled(true);
        AnimationHelper.animateToolbarButtonShow(getContext(), button, startOffSet);
    }

    /**
     * Disables the view before its hide animation, so a view that is still fading out no longer
     * responds to taps.
     */
    private void animateButtonHide(View button, int startOffSet) {
        button.setEnabled(false);
        AnimationHelper.animateToolbarButtonHide(getContext(), button, startOffSet);
    }

    /**
     * Accepts both button and container ids because the API level decides which view carries the
     * listener; any other id returns null.
     */
    private ToolbarAction.ActionType getShapeButtonActionType(int viewId) {
        ToolbarAction.ActionType shapeType = null;
        switch (viewId) {
            case R.id.shape_rectangle_button:
            case R.id.shape_rectangle_button_container:
                shapeType = ToolbarAction.ActionType.ACTION_RECTANGLE;
                break;
            case R.id.shape_circle_button:
            case R.id.shape_circle_button_container:
                shapeType = ToolbarAction.ActionType.ACTION_CIRCLE;
                break;
            case R.id.shape_oval_button:
            case R.id.shape_oval_button_container:
                shapeType = ToolbarAction.ActionType.ACTION_OVAL;
                break;
            case R.id.shape_line_button:
            case R.id.shape_line_button_container:
                shapeType = ToolbarAction.ActionType.ACTION_LINE;
                break;
            case R.id.shape_marker_button:
            case R.id.shape_marker_button_container:
                shapeType = ToolbarAction.ActionType.ACTION_RECOGNIZABLE_FREE;
                break;
        }
        return shapeType;
    }

    /**
     * Maps the image-insert button or container ids to the pick and capture actions, and any other
     * id to null.
     */
    private ToolbarAction.ActionType getBackgroundActionType(int viewId) {
        ToolbarAction.ActionType actionType = null;
        switch (viewId) {
            case R.id.pick_image_button:
            case R.id.pick_image_button_container:
                actionType = ToolbarAction.ActionType.ACTION_PICK;
                break;
            case R.id.camera_button:
            case R.id.camera_button_container:
                actionType = ToolbarAction.ActionType.ACTION_IMAGE_CAPTURE;
                break;
        }
        return actionType;
    }

    /**
     * Maps the pointer button or container ids to the line and dot styles, and any other id to
     * null.
     */
    private ActionType getPointerActionType(int viewId) {
        ActionType actionType = null;
        switch (viewId) {
            case R.id.point_line_button:
            case R.id.point_line_button_container:
                actionType = ActionType.ACTION_POINT_LINE;
                break;
            case R.id.point_dot_button:
            case R.id.point_dot_button_container:
                actionType = ActionType.ACTION_POINT_DOT;
                break;
        }
        return actionType;
    }

    /**
     * Callbacks from the toolbar. Each plain tool tap and each chooser toggle calls one method,
     * and a sub-button pick passes its ActionType.
     */
    public interface OnItemClickListener {
        void onMarkerClick();

        void onHighlighterClick();

        /**
         * Called by all three group choosers, whether the tap opens or closes the group.
         */
        void onChooserClick();

        void onShapeClick(ToolbarAction.ActionType actionType);

        void onEraserClick();

        void onColorClick();

        void onTextClick();

        void onInsertImageClick(ToolbarAction.ActionType actionType);

        /**
         * Receives the pointer style that was also stored in mPointerType.
         */
        void onPointerClick(ToolbarAction.ActionType pointerType);

        void onUndoClick();

        void onRedoClick();

        void onBackgroundPickerClick();
    }

}
