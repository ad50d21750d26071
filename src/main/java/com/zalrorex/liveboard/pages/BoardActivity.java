/*
 * Runs one whiteboard screen. It loads the board record named by the launch intent, adds a drawing
 * fragment, tool option panels and side panels for chat, participants and pages, and mirrors
 * collaborative-session, voice-call and screen-recording state in its buttons. Results arrive
 * through observers on shared task executors and the session manager, and their in-progress,
 * success or failure codes drive spinners, dialogs and board status. setBoardStatus decides what
 * each role may see and do, while the page picker, participants and chat panels are built lazily
 * behind flags that make repeat calls do nothing. Session listeners are attached from onStart
 * through refreshBoardState and detached in onStop, so onCreate must finish binding views and
 * building fragments before any of them fire. Leaving through exitBoard saves a page thumbnail
 * when the board changed and returns whether the board was newly shared or newly finished.
 */
package com.zalrorex.liveboard.pages;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.actions.DrawingAction;
import com.zalrorex.liveboard.actions.DrawingActionPointDot;
import com.zalrorex.liveboard.actions.EraseTool;
import com.zalrorex.liveboard.actions.FormulaTool;
import com.zalrorex.liveboard.actions.FreeLineTool;
import com.zalrorex.liveboard.actions.HighlighterTool;
import com.zalrorex.liveboard.actions.ImageTool;
import com.zalrorex.liveboard.actions.MarkerTool;
import com.zalrorex.liveboard.actions.PointerTool;
import com.zalrorex.liveboard.actions.SelectTool;
import com.zalrorex.liveboard.actions.ShapeTool;
import com.zalrorex.liveboard.actions.Temporary;
import com.zalrorex.liveboard.actions.TextTool;
import com.zalrorex.liveboard.actions.Tool;
import com.zalrorex.liveboard.colors.ColorPickerDialog;
import com.zalrorex.liveboard.data.Corner;
import com.zalrorex.liveboard.data.NotificationData;
import com.zalrorex.liveboard.data.Question;
import com.zalrorex.liveboard.domain.AccountTaskExecutor;
import com.zalrorex.liveboard.domain.PdfConverterService;
import com.zalrorex.liveboard.domain.SessionTaskExecutor;
import com.zalrorex.liveboard.domain.SyncTaskExecutor;
import com.zalrorex.liveboard.domain.data.CallOptions;
import com.zalrorex.liveboard.domain.data.MessageDto;
import com.zalrorex.liveboard.domain.data.Subscription;
import com.zalrorex.liveboard.domain.manager.ActionManager;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.domain.manager.FileManager;
import com.zalrorex.liveboard.domain.manager.MessageManager;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.domain.manager.QuestionManager;
import com.zalrorex.liveboard.domain.manager.SessionManager;
import com.zalrorex.liveboard.pages.activities.QuestionActivity;
import com.zalrorex.liveboard.pages.dialogs.ShareBoardDialog;
import com.zalrorex.liveboard.pages.fragments.CreateQuestionFragment;
import com.zalrorex.liveboard.pages.fragments.EditFormulaFragment;
import com.zalrorex.liveboard.pages.fragments.QuestionFragment;
import com.zalrorex.liveboard.pages.fragments.QuestionResultsFragment;
import com.zalrorex.liveboard.pages.screens.EraseOptionsScreen;
import com.zalrorex.liveboard.pages.screens.FreeLineOptionsScreen;
import com.zalrorex.liveboard.pages.screens.ImageOptionsScreen;
import com.zalrorex.liveboard.pages.screens.PresenceScreen;
import com.zalrorex.liveboard.pages.screens.RecordingControllerScreen;
import com.zalrorex.liveboard.pages.screens.ShapeOptionsScreen;
import com.zalrorex.liveboard.pages.screens.TextOptionsScreen;
import com.zalrorex.liveboard.persistence.AccountPreferences;
import com.zalrorex.liveboard.persistence.GeneralPreferences;
import com.zalrorex.liveboard.persistence.data.PathDataMeta;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.persistence.entity.PageEntity;
import com.zalrorex.liveboard.persistence.entity.ParticipantEntity;
import com.zalrorex.liveboard.services.LocalPostManager;
import com.zalrorex.liveboard.services.RecorderService;
import com.zalrorex.liveboard.services.UploadRecordingService;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.BitmapUtils;
import com.zalrorex.liveboard.util.DialogUtils;
import com.zalrorex.liveboard.util.IntentUtils;
import com.zalrorex.liveboard.util.KeyboardUtils;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.NetworkUtil;
import com.zalrorex.liveboard.util.PermissionUtils;
import com.zalrorex.liveboard.util.SerializableSparseIntArray;
import com.zalrorex.liveboard.util.SessionNotificationHelper;
import com.zalrorex.liveboard.viewmodel.BoardViewModel;
import com.zalrorex.liveboard.widget.BoardMoreMenu;
import com.zalrorex.liveboard.widget.BoardMoreMenuPopup;
import com.zalrorex.liveboard.widget.DispatchFrameLayout;
import com.zalrorex.liveboard.widget.DrawingToolbar;
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the callback interfaces of the dialogs and fragments it opens, so colour picks,
 * renames, grid choices, page choices, call options, PDF imports and formula edits reach this
 * activity as direct method calls rather than through results.
 */
public class BoardActivity extends BroadcastActivity implements ColorPickerDialog.Listener,
        LeaveSessionDialog.Listener, StopRecordingDialog.Listener,
        RenameItemDialog.Listener, ParticipantsFragment.Listener, ChatFragment.Listener,
        StartCallDialog.Listener, VerificationDialog.Listener, SelectGridModeDialog.GridSelectListener,
        WarningDialog.Listener, SignInToShareDialog.Listener, SubscriptionsDialog.Listener,
        ImportPdfOptionsDialog.Listener, ImportPdfInBoardDialog.Listener,
        PagePickerFragment.Listener, FinishedSessionDialog.Listener, EditFormulaFragment.Listener {

    /**
     * Public so subscription screens can be opened with it from elsewhere. A result with this code
     * is read in onActivityResult, which takes the Subscription from the "extra.subscription"
     * extra and shows the activation dialog.
     */
    public static final int REQUEST_SUBSCRIPTION = 6;
    /**
     * Passed to FileProvider.getUriForFile when the camera is launched. It must equal the
     * authority of the app's FileProvider registration, or getUriForFile throws and no photo can
     * be taken.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.zalrorex.liveboard.fileProvider";
    /**
     * The default shape style is kept as a Paint.Style ordinal, the same encoding the shape-style
     * preference receives from setActiveTool and onFillCheckChanged. If Paint.Style's constant
     * order changed, stored values would map to a different style.
     */
    public static final int SHAPE_DEFAULT_STYLE_INDEX = Paint.Style.STROKE.ordinal();

    /**
     * Text size bounds and defaults. The default of 20 lies inside the 2..78 range, and a default
     * font of 0 means none of the FONT_STYLE bit flags below is set.
     */
    public static final int TEXT_MIN_SIZE = 2;
    public static final int TEXT_MAX_SIZE = 78;
    public static final int TEXT_DEFAULT_SIZE = 20;
    public static final int TEXT_DEFAULT_COLOR = Color.BLACK;
    public static final int TEXT_DEFAULT_FONT = 0;

    /**
     * Shape defaults: black outline with a width of 15, inside the allowed 2..20 range.
     */
    public static final int SHAPE_DEFAULT_COLOR = Color.BLACK;
    public static final int SHAPE_DEFAULT_SIZE = 15;
    public static final int SHAPE_MIN_SIZE = 2;
    public static final int SHAPE_MAX_SIZE = 20;

    /**
     * Marker and highlighter limits. Alpha runs 0..255, so the marker's 255 is fully opaque and
     * the highlighter's 102 is 102/255 = 40% opacity, which lets strokes underneath show through.
     */
    public static final int MARKER_MIN_SIZE = 2;
    public static final int MARKER_MAX_SIZE = 20;
    public static final int MARKER_DEFAULT_SIZE = 10;
    public static final int MARKER_DEFAULT_COLOR = Color.BLACK;
    public static final int MARKER_DEFAULT_ALPHA = 255;
    public static final int HIGHLIGHTER_MIN_SIZE = 2;
    public static final int HIGHLIGHTER_MAX_SIZE = 40;
    public static final int HIGHLIGHTER_DEFAULT_SIZE = 20;
    public static final int HIGHLIGHTER_DEFAULT_COLOR = Color.BLACK;
    public static final int HIGHLIGHTER_DEFAULT_ALPHA = 102;

    /**
     * Eraser sizes start higher than the pen sizes: 20..90, with a default of 50.
     */
    public static final int ERASER_MIN_SIZE = 20;
    public static final int ERASER_MAX_SIZE = 90;
    public static final int ERASER_DEFAULT_SIZE = 50;

    public static final int FORMULA_DEFAULT_COLOR = Color.BLACK;
    /**
     * Pointer alpha of 125 is about 49% of full opacity (125/255).
     */
    public static final int POINTER_DEFAULT_ALPHA = 125;

    /**
     * Written by makeIntent. onCreate reads the drawing id, and parseIntent reads the background
     * image uri and then removes it.
     */
    protected static final String EXTRA_DRAWING_ID = "extra.drawingId";
    protected static final String EXTRA_BACKGROUND_IMAGE_URI = "extra.backgroundImageUri";

    // requests code for several actions
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Activity request codes share one switch in onActivityResult, together with
     * REQUEST_SUBSCRIPTION and the inherited REQUEST_SIGN_IN, so every value must differ from the
     * others or results would reach the wrong branch.
     */
    private static final int REQUEST_SELECT_PHOTO = 2;
    private static final int REQUEST_SELECT_PDF = 3;
    private static final int REQUEST_SCREEN_RECORD = 5;
    private static final int REQUEST_RECORD_AUDIO_FOR_CALL = 7;
    private static final int REQUEST_RECORD_AUDIO_FOR_SCREEN_RECORD = 8;

    // request code for permission requests
    private static final int PERMISSION_REQUEST_PICK_IMAGE_GALLERY = 2;
    /**
     * Permission request codes are matched only in onRequestPermissionsResult, which is a separate
     * callback from activity results, so overlapping numbers with the activity request codes do
     * not collide. A code not handled there is passed to the superclass.
     */
    private static final int PERMISSION_REQUEST_PICK_PDF = 3;
    private static final int PERMISSION_REQUEST_PICK_IMAGE_FILES = 4;
    private static final int PERMISSION_RECORD_AUDIO = 5;
    private static final int PERMISSION_RECORD_AUDIO_FOR_CALL = 6;
    /**
     * Used when a shared image arrives before storage permission is granted. The uri waits in
     * mTempImageFileUri until the permission result turns it into an ImageTool.
     */
    private static final int PERMISSION_LOAD_SHARED_IMAGE = 7;

    /**
     * Keys for values written in onSaveInstanceState and read back in onCreate when the activity
     * is recreated.
     */
    private static final String STATE_IMAGE_PATH = "state.image_path";
    private static final String STATE_CHAT_WINDOW_OPEN = "state.chat_window_open";
    private static final String STATE_PARTICIPANTS_WINDOW_OPEN = "state.participants_window_open";
    private static final String STATE_INITIAL_LATEST_CREATED_ACTION_TIME = "state.initial_latest_created_action_time";
    private static final String STATE_NEW_FINISHED = "state.new_finished";
    private static final String STATE_PAGE_MODIFIED = "state.page_modified";
    private static final String STATE_PAGES_CURSOR_POSITION = "state.cursor_positions";
    private static final int NOT_CHANGED = -1;
    /**
     * Passed to RenameItemDialog and handed back to onRenameDashboardItem. EXIT resumes back
     * navigation after naming, SHARE resumes prepareBroadcast, and NONE only renames.
     */
    private static final int RENAME_DIALOG_REQUEST_NONE = 0;
    private static final int RENAME_DIALOG_REQUEST_EXIT = 1;
    private static final int RENAME_DIALOG_REQUEST_SHARE = 2;

    /**
     * Result extras set by exitBoard for the caller. getResultIsNewFinished reads the second one.
     */
    private static final String EXTRA_IS_NEW_SHARED = "extra.is_new_shared";
    private static final String EXTRA_IS_NEW_FINISHED = "extra.is_new_finished";

    /**
     * Request codes tag account syncs so mAccountTaskObs knows which action to resume after the
     * sync. startCall and onRecordCallOptionRequest pass the literal 2, which equals
     * TASK_REQUEST_START_CALL, so a finished sync leads back into startCall or the subscription
     * screen.
     */
    private static final int TASK_REQUEST_START_LOCAL_RECORDING = 1;
    public static final int TASK_REQUEST_SHARE_BOARD = 4;
    private static final int TASK_REQUEST_IMPORT_PDF = 3;
    /**
     * Ten seconds in milliseconds: 10 * 1000 = 10000.
     */
    private static final int SHOW_PIN_MAX_TIME = 10 * 1000;
    private static final int TASK_REQUEST_START_CALL = 2;
    /**
     * Bit flags combined with OR. Bold plus underline is 2 | 4 = 6, and italic alone is 1.
     */
    public static final int FONT_STYLE_ITALIC = 1;
    public static final int FONT_STYLE_BOLD = 2;
    public static final int FONT_STYLE_UNDERLINE = 4;

    /**
     * Falls back to 0 when the intent has no drawing id; the DrawingManager lookup in onCreate
     * then decides whether such a board exists.
     */
    private long mDrawingId;
    /**
     * Cached board record. It is reloaded from DrawingManager after sign-in, renames and
     * successful sync or session tasks, so later checks read current flags such as finished,
     * shared and server id.
     */
    private DrawingEntity mDrawing;
    /**
     * Newest action timestamp at the moment the board was first opened. saveBoardChanges compares
     * it with the current newest time to detect drawing done during this visit. It survives
     * recreation through saved state, so a rotation does not move the baseline forward.
     */
    private long mInitialLatestCreatedActionTime;

    // controllers to manage data
    private AccountTaskExecutor mAccountTaskExecutor;
    /**
     * Executors are fetched in onCreate with getInstance on the Application, so every screen using
     * them shares the same instances and any state they hold.
     */
    private SyncTaskExecutor mSyncTaskExecutor;
    private SessionTaskExecutor mSessionTaskExecutor;
    /**
     * Created in onCreate over the notification container. It shows join and chat banners while
     * the matching panel is closed.
     */
    private SessionNotificationHelper mSessionNotificationHelper;

    // views
    private View mDecorView;
    /**
     * Optional in some layouts; initListeners checks it for null before wiring it.
     */
    private View mBackButton;
    /**
     * The drawing container lets the activity inspect touches before the drawing fragment sees
     * them; see the pre-dispatch listener in initDrawingFragment.
     */
    private DispatchFrameLayout mDrawingFragmentContainer;
    private ViewGroup mParticipantsContainer;
    private DrawingToolbar mDrawingToolbar;
    /**
     * Collapsible panel that hosts whichever tool options screen switchToDrawingOption made
     * visible.
     */
    private SwipeCollapsibleLayout mSwipeCollapsibleLayout;
    private View mChatFragmentContainer;
    /**
     * Its expanded state alone defines whether the page picker counts as open.
     */
    private SwipeCollapsibleLayout mPagePickerFragmentContainer;
    /**
     * Created only for a host on a tablet whose session tracks presence; everywhere else it stays
     * null and presence updates are skipped.
     */
    private PresenceScreen mPresenceScreen;

    // drawing options view
    private FreeLineOptionsScreen mFreeLineOptions;
    /**
     * One options screen per tool family. Each gets this activity and a listener in
     * initToolOptions, and exactly one is visible at a time.
     */
    private ShapeOptionsScreen mShapeOptions;
    private TextOptionsScreen mTextOptions;
    private EraseOptionsScreen mEraserOptions;
    private ImageOptionsScreen mImageOptions;
    /**
     * Slide-in prompt for answering or rejecting a running call; expanded from resetCallState and
     * from the session event listener.
     */
    private SwipeCollapsibleLayout mIncomingCallPopup;

    private View mSyncProgress;
    private View mAnswerCallButton;
    private View mRejectCallButton;
    private ImageView mCallButton;
    private ImageView mMicButton;
    private View mUndoButton;
    private View mRedoButton;
    private View mChatButton;
    private View mParticipantsButton;
    private View mQuestionButton;
    private View mNextPageButton;
    private View mPreviousPageButton;
    private View mPagePickerButton;
    private View mOpenMoreMenuButton;

    // dialogs fragments
    private ParticipantsFragment mParticipantsFragment;
    /**
     * Looked up by tag or created when the matching option is enabled, so a recreated activity
     * reuses the fragment the FragmentManager restored.
     */
    private ChatFragment mChatFragment;
    private PagePickerFragment mPagePickerFragment;

    // fragments
    private DrawingFragment mDrawingFragment;
    /**
     * Previous participant snapshot. mParticipantsObs compares each new list with it to find
     * newcomers before replacing it.
     */
    private List<ParticipantEntity> mParticipants = new ArrayList<>();

    /**
     * Undo cursor saved per page number for finished boards, so revisiting a page restores how far
     * the viewer stepped through it. It is kept in saved state across recreation.
     */
    private SerializableSparseIntArray pagesCursorPosition;
    /**
     * Set just before opening QuestionActivity so the next detachSession skips marking the
     * participant away; detachSession clears it again.
     */
    private boolean mDoNotChangeStatus = false;

    // indicates whether current screen state has opened chat window
    private boolean mOpenChatWindow;
    /**
     * Restored from saved state. When the matching panel is enabled later, a true value reopens
     * it.
     */
    private boolean mOpenParticipantsWindow;
    /**
     * Set when the session ends while this screen is open; returned to the caller and used by
     * saveBoardChanges to still save a finished board.
     */
    private boolean mNewFinished;
    private boolean mNewShared;
    /**
     * Set by grid changes so saveBoardChanges stores a new thumbnail even when no action was
     * added.
     */
    private boolean mPageModified;
    private BoardViewModel mViewModel;
    /**
     * Starts hidden. setCallState returns early when the state does not change, so repeated events
     * do not redo UI work.
     */
    private CallState mCallState = CallState.CALL_HIDDEN;
    /**
     * Holds a shared image uri while storage permission is pending. It is saved across recreation.
     */
    private Uri mTempImageFileUri;
    /**
     * Capability flags copied from the current account by reloadAccountPreferences; all are false
     * when nobody is signed in.
     */
    private boolean mIsEnterprise;
    private boolean mIsSubscriptionUpgradable;
    private boolean mCanStartCall;
    private boolean mCanStartScreenRecording;
    /**
     * One-shot guards for the page picker, participants and chat setup. Only stopSessionConnection
     * resets the chat flag, so chat can be rebuilt for the finished state.
     */
    private boolean mPagePickerOptionEnabled;
    private boolean mPageNavigationButtonsAvailable;
    private boolean mParticipantsOptionEnabled;
    private boolean mChatOptionEnabled;
    /**
     * True only during the first onStart of a fresh launch; a restored instance clears it in
     * onCreate. resetCallState pops the incoming-call prompt only while it is true, so a later
     * return to the screen does not prompt again.
     */
    private boolean mFirstSessionServiceConnection = true;

    /**
     * Popup menu on tablets and dialog on phones, chosen in bindViews; code that needs
     * variant-only methods checks the type first.
     */
    private BoardMoreMenu mBoardMoreMenu;
    /**
     * Reset when chat opens and increased for each notified message.
     */
    private int mUnreadMessagesCount;
    private boolean mTablet;
    /**
     * Null until the first setBoardStatus. resetCallState returns early while it is null.
     */
    private BoardStatus mBoardStatus;
    /**
     * Non-null only while the recorder service is bound and the activity is at least started; it
     * is cleared on stop and on disconnect.
     */
    private RecorderService mRecorderService;

    /**
     * Reads the flag exitBoard put in the result; false when the extra is absent.
     */
    public static boolean getResultIsNewFinished(Intent data) {
        return data.getBooleanExtra(EXTRA_IS_NEW_FINISHED, false);
    }

    /**
     * Role of the current user on this board. setBoardStatus maps each value to a set of visible
     * and enabled controls.
     */
    public enum BoardStatus {
        HOST, JOINED, JOINED_CAN_DRAW, FINISHED, NOT_SHARED;

        /**
         * True for HOST, JOINED and JOINED_CAN_DRAW, the three states with a live session.
         */
        boolean isInSession() {
            return this != NOT_SHARED && this != FINISHED;
        }
    }

    /**
     * Picks which tool options screen switchToDrawingOption shows.
     */
    public enum DrawingOption {
        FREE, SHAPE, TEXT, ERASE, IMAGE
    }

    /**
     * Call UI state. setCallState maps each value to button icons and visibility.
     */
    public enum CallState {
        CALL_NOT_STARTED, CALL_STARTED, CONNECTING, DISCONNECTING, CALL_IN_HOLD, INCOMING_CALL, CALL_HIDDEN;

        /**
         * True for CALL_STARTED, CONNECTING, DISCONNECTING, CALL_IN_HOLD and INCOMING_CALL.
         */
        boolean isInCallOrConnecting() {
            return this != CALL_HIDDEN && this != CALL_NOT_STARTED;
        }
    }

    /**
     * Opens a board with no background image; parseIntent treats the null uri as nothing to load.
     */
    public static Intent makeIntent(Context context, long drawingId) {
        return makeIntent(context, drawingId, null);
    }

    /**
     * The uri is stored even when null, and parseIntent removes it after reading so a recreated
     * activity does not insert the image again.
     */
    public static Intent makeIntent(Context context, long drawingId, Uri backgroundUri) {
        Intent intent = new Intent(context, BoardActivity.class);
        intent.putExtra(EXTRA_DRAWING_ID, drawingId);
        intent.putExtra(EXTRA_BACKGROUND_IMAGE_URI, backgroundUri);
        return intent;
    }

    /**
     * Set-up order matters. The view model comes first because reloadAccountPreferences uses it,
     * the board must load before views bind because bindViews and initToolOptions call isOwner,
     * and the executors are fetched after views exist because their observers update views.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log(String.format("Starting BoardActivity palm rejection enabled = %b, pen smoothing enabled = %b, board rotation enabled = %b",
                GeneralPreferences.INSTANCE.getPALM_REJECTION_ENABLED().get(this),
                GeneralPreferences.INSTANCE.getSIMPLIFY_ACTIONS_ENABLED().get(this),
                GeneralPreferences.INSTANCE.getBOARD_ROTATION_ENABLED().get(this)),
                BoardActivity.class);

        // mTablet chooses between tablet and phone behaviour for menus, call buttons, panels and
        // question screens throughout the class.
        mDrawingId = getIntent().getLongExtra(EXTRA_DRAWING_ID, 0);
        mTablet = getResources().getBoolean(R.bool.isTablet);

        // The active-tool observer is registered before anything sets a tool, so every later
        // setActiveTool on the view model reaches setActiveTool here.
        mViewModel = ViewModelProviders.of(this).get(BoardViewModel.class);
        mViewModel.initBoardListeners(this, mDrawingId);
        mViewModel.getActiveToolLive().observe(this, mActiveToolObserver);

        reloadAccountPreferences();

        // A missing board is logged with diagnostics, reported with a toast and closes the screen;
        // the return keeps the rest of onCreate from touching a null mDrawing.
        mDrawing = DrawingManager.getDrawing(mDrawingId);
        if (mDrawing == null) {
            sendNullDrawingLogs();
            Toast.makeText(this, R.string.error_board_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The board stores the display metrics of the device it was made on as JSON. Gson turns
        // them back into DisplayMetrics through the TypeToken, and only the width and height are
        // used below.
        Type displayMetricsType = new TypeToken<DisplayMetrics>() {
        }.getType();
        DisplayMetrics displayMetrics = new Gson().fromJson(mDrawing.getSerializedDisplayMetrics(), displayMetricsType);

        // With rotation enabled the screen follows the sensor freely. Otherwise it is locked to
        // the board's own shape: metrics of 1920x1080 give sensor landscape, while 1080x1920 or
        // equal sides give sensor portrait.
        if (GeneralPreferences.INSTANCE.getBOARD_ROTATION_ENABLED().get(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(displayMetrics.widthPixels > displayMetrics.heightPixels ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Fullscreen window flags hide the status bar while the board is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // bindViews must run before initListeners and initDrawingFragment, which use the bound
        // views, and initToolOptions last hands the toolbar its listener.
        setContentView(R.layout.activity_board);
        bindViews();
        initListeners();
        initDrawingFragment();
        initToolOptions();

        // 150 ms matches the slide duration used for the chat and participant panels.
        mIncomingCallPopup.setAnimationDuration(150);

        // init shared components
        mSyncTaskExecutor = SyncTaskExecutor.getInstance(getApplication());
        // Observers are tied to this activity's lifecycle. The session observer is added before
        // refreshBoardState can open a session in onStart, so the open result is not missed.
        mSyncTaskExecutor.addObserver(this, mSyncTaskObs, 0x09);
        mSessionTaskExecutor = SessionTaskExecutor.getInstance(getApplication());
        mSessionTaskExecutor.addObserver(this, mSessionTaskObs, 1);
        mAccountTaskExecutor = AccountTaskExecutor.getInstance(getApplication());

        // correct pages if something went wrong
        correctPagesIfNeeded();
        // current state of screen recording
        resetScreenRecorderUIState();

        // correctPagesIfNeeded has already run at this point, so the board has at least one page
        // before any fragment asks for pages.
        mSessionNotificationHelper = new SessionNotificationHelper(
                this, (LinearLayout) findViewById(R.id.notification_container));

        // restore instance state
        if (savedInstanceState != null) {
            // On recreation the panel flags, finished and modified flags, baseline time, pending
            // image and per-page cursors come back from the bundle, and clearing
            // mFirstSessionServiceConnection stops a rotation from popping the incoming-call
            // prompt again.
            mOpenChatWindow = savedInstanceState.getBoolean(STATE_CHAT_WINDOW_OPEN);
            mOpenParticipantsWindow = savedInstanceState.getBoolean(STATE_PARTICIPANTS_WINDOW_OPEN);
            mNewFinished = savedInstanceState.getBoolean(STATE_NEW_FINISHED);
            mInitialLatestCreatedActionTime = savedInstanceState.getLong(STATE_INITIAL_LATEST_CREATED_ACTION_TIME);
            mPageModified = savedInstanceState.getBoolean(STATE_PAGE_MODIFIED);
            mTempImageFileUri = savedInstanceState.getParcelable(STATE_IMAGE_PATH);
            pagesCursorPosition = (SerializableSparseIntArray) savedInstanceState.getSerializable(STATE_PAGES_CURSOR_POSITION);
            mFirstSessionServiceConnection = false;
        } else {
            // On a fresh launch the baseline is taken from the database before any new action
            // exists, the cursor map starts empty, and shape path templates are requested; they
            // arrive through mSyncTaskObs.
            mInitialLatestCreatedActionTime = ActionManager.Companion.getLatestCreatedActionTime(mDrawingId);
            pagesCursorPosition = new SerializableSparseIntArray();
            mSyncTaskExecutor.fetchPathDataTemplates();

            // Shows a dialog which allows the owner to continue collaboration or create a copy
            if (mDrawing.isFinished()) {
                // Shown only on the first launch, not after recreation, and
                // showFinishedSessionDialog itself checks ownership and account rights.
                showFinishedSessionDialog();
            }
        }

        // Runs after restore, so a shared image from the intent replaces a restored pending uri
        // when both exist.
        parseIntent();
        // Keeps the display awake for as long as the board window is shown.
        mDecorView.setKeepScreenOn(true);

        // Formula support is checked twice: here against the view model's script service state,
        // and later through localObserver when that result arrives afterwards. Either path can
        // hide the formula tool.
        LocalPostManager.Companion.getInstance(this).addObserver(this, localObserver);
        if (mViewModel.getJsService().getState() == 2) {
            setFormulaSupported(false);
        }

        LogUtils.log("Board opened: id = " + mDrawingId, BoardActivity.class);
    }

    /**
     * Chooses how to connect. A shared, unfinished board that is already connected is attached at
     * once; if not connected it is opened through the session executor when it has a server id, or
     * the screen exits when it has none. Finished boards become FINISHED and all others
     * NOT_SHARED. The session open result arrives in mSessionTaskObs, which calls this method
     * again once connected.
     */
    private void refreshBoardState() {
        if (mDrawing.isShared() && !mDrawing.isFinished()) {
            if (!isSessionCreated()) {
                if (mDrawing.getServerId() != null) {
                    mSessionTaskExecutor.openSession(mDrawing.getId());
                } else {
                    LogUtils.log("Incorrect board state dropping out", BoardActivity.class);
                    exitBoard();
                }
            } else {
                attachSession();
            }
        } else if (mDrawing.isFinished()) {
            setBoardStatus(BoardStatus.FINISHED);
        } else {
            setBoardStatus(BoardStatus.NOT_SHARED);
        }
    }

    /**
     * Returns early when the status is unchanged, so repeated events cost nothing. The call state
     * is recomputed before the controls because it depends on the new status.
     */
    private void setBoardStatus(BoardStatus status) {
        if (mBoardStatus == status) {
            return;
        }
        mBoardStatus = status;
        resetCallState();
        AccountPreferences accountPreferences = AccountPreferences.Companion.current(this);

        // In a session, chat visibility follows the session's options. The chat panel is built
        // when chat is on, or when the account is not external, which includes having no account
        // at all.
        if (mBoardStatus.isInSession()) {
            boolean chatEnabled = mSessionTaskExecutor.getSessionManager().getBoardOptions().getChatEnabled();
            setChatEnabled(chatEnabled);
            if (chatEnabled) {
                enableChatOption();
            } else if (accountPreferences == null || !accountPreferences.isExternal().get(this)) {
                enableChatOption();
            }
        }
        // The more menu adapts its own entries to ownership and status before the role-specific
        // switch below.
        mBoardMoreMenu.updateButtonsState(isOwner(), status);

        // Each branch sets only the controls it cares about. Values left untouched keep whatever
        // an earlier status set, such as the page picker, which is never disabled once enabled.
        switch (mBoardStatus) {
            case HOST:
                findViewById(R.id.more_button).setVisibility(View.VISIBLE);
                mParticipantsButton.setVisibility(View.GONE);
                if (!mTablet) {
                    mChatButton.setVisibility(View.GONE);
                }
                mDrawingToolbar.setButtonsEnabled(true);
                mDrawingFragment.setDrawingEnabled(true);
                mDrawingToolbar.setVisibility(View.VISIBLE);
                mUndoButton.setVisibility(View.VISIBLE);
                mRedoButton.setVisibility(View.VISIBLE);
                enablePagePickerOption();
                enableParticipantsOption();
                // Presence needs the popup menu variant, a tablet and a session that tracks
                // presence; the menu button is checked to match the screen's current visibility.
                if (mBoardMoreMenu instanceof BoardMoreMenuPopup && mTablet &&
                        mSessionTaskExecutor.getSessionManager().getTrackPresence()) {
                    mPresenceScreen = PresenceScreen.Companion.initInstance(this);
                    ((BoardMoreMenuPopup) mBoardMoreMenu).setPresenceButtonVisible(true);
                    ((BoardMoreMenuPopup) mBoardMoreMenu).setPresenceButtonChecked(mPresenceScreen.getVisible());
                }
                mQuestionButton.setVisibility(View.VISIBLE);
                break;

            // Guests without drawing rights lose the toolbar and undo/redo, and this branch does
            // not enable the page picker.
            case JOINED:
                mDrawingFragment.setDrawingEnabled(false);
                mDrawingToolbar.setVisibility(View.GONE);
                mUndoButton.setVisibility(View.GONE);
                mRedoButton.setVisibility(View.GONE);
                enableParticipantsOption();
                mQuestionButton.setVisibility(View.GONE);
                break;

            // Guests with drawing rights get the drawing tools back but, unlike the host, no
            // question button.
            case JOINED_CAN_DRAW:
                mDrawingFragment.setDrawingEnabled(true);
                mDrawingToolbar.setVisibility(View.VISIBLE);
                mUndoButton.setVisibility(View.VISIBLE);
                mRedoButton.setVisibility(View.VISIBLE);
                enableParticipantsOption();
                mQuestionButton.setVisibility(View.GONE);
                break;

            // After the session ends, chat stays reachable if messages exist, the user owns the
            // board or chat was enabled. Drawing is disabled while the toolbar stays visible with
            // its buttons disabled.
            case FINISHED:
                findViewById(R.id.more_button).setVisibility(View.GONE);
                String currentAccountId = GeneralPreferences.INSTANCE.getCURRENT_ACCOUNT().get(this);
                boolean isOwner = TextUtils.equals(currentAccountId, mDrawing.getOwnerId());
                boolean hasMessages = MessageManager.hasMessages(mDrawingId);

                if (hasMessages || isOwner || mDrawing.isChatEnabled()) {
                    enableChatOption();
                    mChatButton.setVisibility(View.VISIBLE);
                }
                enablePagePickerOption();
                mParticipantsButton.setVisibility(View.VISIBLE);
                enableParticipantsOption();
                mDrawingToolbar.setButtonsEnabled(false);
                mDrawingFragment.setDrawingEnabled(false);
                // The question button is shown only when the board has stored questions, so
                // results can still be viewed after the session ends.
                QuestionManager questionManager = new QuestionManager(this);
                boolean hasQuestions = questionManager.hasQuestions(mDrawingId);
                mQuestionButton.setVisibility(hasQuestions ? View.VISIBLE : View.GONE);
                break;

            // A local board has no participants or chat, only drawing tools and the page picker.
            case NOT_SHARED:
                mDrawingFragment.setDrawingEnabled(true);
                mDrawingToolbar.setVisibility(View.VISIBLE);
                mUndoButton.setVisibility(View.VISIBLE);
                mRedoButton.setVisibility(View.VISIBLE);
                mQuestionButton.setVisibility(View.GONE);
                enablePagePickerOption();
                break;
        }
    }

    /**
     * Copies account capabilities into fields so later checks do not read preferences again. With
     * no account every capability is false, which hides premium actions for signed-out users.
     */
    private void reloadAccountPreferences() {
        mViewModel.reloadAccountPreferences(this);

        final AccountPreferences preferences = AccountPreferences.Companion.current(this);
        if (preferences != null) {
            mIsEnterprise = preferences.isEnterprise().get(this);
            mIsSubscriptionUpgradable = preferences.isSubscriptionUpgradable().get(this);
            mCanStartCall = preferences.getCanStartConference().get(this);
            mCanStartScreenRecording = preferences.getCanStartScreenRecording().get(this);
        } else {
            mIsEnterprise = false;
            mIsSubscriptionUpgradable = false;
            mCanStartCall = false;
            mCanStartScreenRecording = false;
        }
    }

    /**
     * Derives the call UI from the session. An active call shows STARTED with the current mute
     * state. A call in progress that the user is not in prompts only a guest who has not rejected
     * it and is on the first start of the screen; everyone else sees CALL_IN_HOLD. With no call,
     * only owners who may start one see CALL_NOT_STARTED.
     */
    private void resetCallState() {
        if (mBoardStatus == null) {
            return;
        }
        if (mBoardStatus.isInSession()) {
            SessionManager session = mSessionTaskExecutor.getSessionManager();
            if (session.isInCall()) {
                setCallState(CallState.CALL_STARTED);
                setMuteButtonState(session.isMute());
            } else if (session.isSessionCallInProgress()) {
                if (!session.getCallRejected() && mFirstSessionServiceConnection && !isOwner()) {
                    mIncomingCallPopup.expand();
                    setCallState(CallState.INCOMING_CALL);
                } else {
                    setCallState(CallState.CALL_IN_HOLD);
                }
            } else {
                // This icon update applies only when the state is already CALL_NOT_STARTED,
                // because setCallState below returns early for an unchanged state and would not
                // refresh the icon after an account change.
                if (mTablet && mCallState == CallState.CALL_NOT_STARTED) {
                    mCallButton.setImageResource(mCanStartCall ? R.drawable.ic_call
                            : R.drawable.ic_call_premium);
                }
                // Operator precedence groups this as (!enterprise && upgradable) || canStartCall.
                // For example, non-enterprise, upgradable, canStartCall false gives true: the
                // owner sees the call button with the premium icon, and tapping it starts an
                // account sync.
                boolean canStartCall = !mIsEnterprise && mIsSubscriptionUpgradable ||
                        mCanStartCall;
                setCallState(canStartCall && isOwner() ? CallState.CALL_NOT_STARTED : CallState.CALL_HIDDEN);
            }
        } else {
            setCallState(CallState.CALL_HIDDEN);
        }
    }

    /**
     * Runs its setup once. Page navigation buttons exist only in layouts that include both of
     * them, and mPageNavigationButtonsAvailable records that so updatePageButtonsState can skip
     * them otherwise.
     */
    private void enablePagePickerOption() {
        if (mPagePickerOptionEnabled) {
            return;
        }

        mPagePickerOptionEnabled = true;
        if (mNextPageButton != null && mPreviousPageButton != null) {
            mPageNavigationButtonsAvailable = true;
            mNextPageButton.setVisibility(View.VISIBLE);
            mPreviousPageButton.setVisibility(View.VISIBLE);
            final View pagePickerHighlighter = findViewById(R.id.pagePickerHighlighter);
            if (pagePickerHighlighter != null) {
                pagePickerHighlighter.setVisibility(View.VISIBLE);
            }

            // Next and previous save the current page thumbnail before moving, so the picker shows
            // the page as it was left.
            mNextPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bounds use page order, not page number. With 5 pages and order 4 selected, 4
                    // < 4 fails and nothing happens; order 3 moves to the page at order 4.
                    int selectedOrder = mPagePickerFragment.getSelectedPageOrder();
                    if (selectedOrder < mPagePickerFragment.getPagesCount() - 1) {
                        savePageThumbnail();
                        jumpToPage(mPagePickerFragment.getPageNumber(selectedOrder + 1));
                    }
                }
            });
            mPreviousPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selectedOrder = mPagePickerFragment.getSelectedPageOrder();
                    if (selectedOrder > 0) {
                        savePageThumbnail();
                        jumpToPage(mPagePickerFragment.getPageNumber(selectedOrder - 1));
                    }
                }
            });
        }

        mPagePickerButton.setVisibility(View.VISIBLE);
        // Reuses a fragment the FragmentManager restored after recreation instead of adding a
        // second one to the container.
        mPagePickerFragment = (PagePickerFragment) getSupportFragmentManager().findFragmentByTag(PagePickerFragment.class.getSimpleName());
        if (mPagePickerFragment == null) {
            mPagePickerFragment = PagePickerFragment.Companion.newInstance(mDrawingId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.page_picker_fragment_container, mPagePickerFragment, PagePickerFragment.class.getSimpleName())
                    .commit();
        }
        // One-shot observer. Once the picker fragment reaches ON_START, its page count and
        // selection can be read, so the buttons update and the observer removes itself.
        mPagePickerFragment.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void onCreate() {
                updatePageButtonsState();
                mPagePickerFragment.getLifecycle().removeObserver(this);
            }
        });
        // The same button toggles the picker; openPagePicker also saves a thumbnail first.
        mPagePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (isPagePickerOpen()) {
                    LogUtils.log("on close page picker", BoardActivity.class);
                    closePagePicker();
                } else {
                    LogUtils.log("on open page picker", BoardActivity.class);
                    openPagePicker();
                }
            }
        });
    }

    /**
     * Runs once. commitAllowingStateLoss lets this run from session callbacks even after
     * onSaveInstanceState, where a plain commit would throw.
     */
    private void enableParticipantsOption() {
        if (mParticipantsOptionEnabled) {
            return;
        }

        mParticipantsOptionEnabled = true;
        mParticipantsFragment = (ParticipantsFragment) getSupportFragmentManager().findFragmentByTag(ParticipantsFragment.class.getSimpleName());
        if (mParticipantsFragment == null) {
            mParticipantsFragment = ParticipantsFragment.newInstance(mDrawingId);
            getSupportFragmentManager().beginTransaction().replace(R.id.participants_container,
                    mParticipantsFragment, ParticipantsFragment.class.getSimpleName()).commitAllowingStateLoss();
        }

        mParticipantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (isParticipantsOpen()) {
                    closeParticipantsIfShown();
                } else {
                    openParticipants();
                }
            }
        });
        // Reopens the panel when saved state recorded it as open before recreation.
        if (mOpenParticipantsWindow) {
            openParticipants();
        }
    }

    /**
     * Runs once until stopSessionConnection resets the flag. The fragment is created with the
     * chat-enabled value current at that moment; later changes reach it through setChatState.
     */
    private void enableChatOption() {
        if (mChatOptionEnabled) {
            return;
        }
        mChatOptionEnabled = true;
        mChatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName());
        if (mChatFragment == null) {
            boolean chatEnabled = mSessionTaskExecutor.getSessionManager().getBoardOptions().getChatEnabled();
            mChatFragment = ChatFragment.newInstance(mDrawingId, isOwner(), mDrawing.isFinished(), chatEnabled);
            getSupportFragmentManager().beginTransaction().replace(R.id.chat_fragment_container,
                    mChatFragment, ChatFragment.class.getSimpleName()).commitAllowingStateLoss();
        }

        mChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                LogUtils.log("onChatClick", BoardActivity.class);
                if (isChatOpen()) {
                    closeChat();
                } else {
                    openChat();
                }
            }
        });
        if (mOpenChatWindow) {
            openChat();
        }
    }

    /**
     * Init Drawing Fragment
     */
    private void initDrawingFragment() {
        // Looks up a restored fragment by tag before creating one, so recreation does not stack
        // two drawing fragments.
        FragmentManager fragmentManager = getSupportFragmentManager();
        mDrawingFragment = (DrawingFragment) fragmentManager
                .findFragmentByTag(DrawingFragment.class.getSimpleName());
        // Runs before touches reach the drawing. On tablets open panels close and the touch still
        // draws (false). On phones, when a panel was open, the touch only closes it and is
        // consumed (true), so it does not also draw.
        mDrawingFragmentContainer.setOnPreDispatchListener(new DispatchFrameLayout.OnPreDispatchListener() {
            @Override
            public boolean onPreDispatch() {
                if (mTablet) {
                    if (mSwipeCollapsibleLayout.isExpanded()) {
                        mSwipeCollapsibleLayout.collapse();
                    }
                    if (isPagePickerOpen()) {
                        closePagePickerIfShown();
                    }
                } else if (isPagePickerOpen() || mSwipeCollapsibleLayout.isExpanded()) {
                    closePagePickerIfShown();
                    mSwipeCollapsibleLayout.collapse();
                    return true;
                }
                return false;
            }
        });

        // New fragments are added with a plain commit, which is allowed here because onCreate runs
        // before state is saved.
        if (mDrawingFragment == null) {
            // create new fragment
            mDrawingFragment = DrawingFragment.newInstance(mDrawingId);

            fragmentManager
                    .beginTransaction()
                    .add(R.id.drawing_fragment_container, mDrawingFragment,
                            DrawingFragment.class.getSimpleName()).commit();
        }

        // The listener is set on new and restored fragments alike, because a fragment restored by
        // the system does not keep a listener object.
        mDrawingFragment.setListener(mDrawingListener);
    }

    /**
     * Each options screen gets the activity and its listener. The image options are built with the
     * owner flag, so mDrawing must already be loaded.
     */
    private void initToolOptions() {
        // init free line tools options
        mFreeLineOptions = new FreeLineOptionsScreen();
        mFreeLineOptions.setActivity(this);
        mFreeLineOptions.setListener(mFreeLineOptionsListener);

        // init shape options
        mShapeOptions = new ShapeOptionsScreen();
        mShapeOptions.setActivity(this);
        mShapeOptions.setListener(mShapeOptionsListener);

        // init text options
        mTextOptions = new TextOptionsScreen();
        mTextOptions.setActivity(this);
        mTextOptions.setListener(mTextOptionsListener);

        // init eraser options
        mEraserOptions = new EraseOptionsScreen();
        mEraserOptions.setActivity(this);
        mEraserOptions.setListener(mEraseOptionsListener);

        // init image options
        mImageOptions = new ImageOptionsScreen(isOwner());
        mImageOptions.setActivity(this);
        mImageOptions.setListener(mImageOptionsListener);

        mDrawingToolbar.setListener(mDrawingToolClickListener);
    }


    private void parseIntent() {
        final Uri uri = getIntent().getParcelableExtra(EXTRA_BACKGROUND_IMAGE_URI);
        if (uri != null) {
            // Removing the extra keeps a recreated activity from inserting the same image again.
            // Without storage permission the uri is held until onRequestPermissionsResult grants
            // it.
            getIntent().removeExtra(EXTRA_BACKGROUND_IMAGE_URI);
            if (PermissionUtils.ensurePermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_LOAD_SHARED_IMAGE)) {
                mViewModel.setActiveTool(new ImageTool(uri, null, false));
            } else {
                mTempImageFileUri = uri;
            }
        }
    }

    /**
     * Diagnostics for a missing board: the requested id, sign-in state and every stored board id
     * are logged, then an exception is logged so the case can be traced.
     */
    private void sendNullDrawingLogs() {
        LogUtils.log(String.format(Locale.ENGLISH, "Board id = %d", mDrawingId), BoardActivity.class);
        LogUtils.log(String.format("Is signed in = %b", isSignedIn()), BoardActivity.class);

        List<Long> ids = new ArrayList<>();
        for (DrawingEntity item : DrawingManager.getAllDrawings()) {
            ids.add(item.getId());
        }
        LogUtils.log(String.format("Drawing ids: %s", ids), BoardActivity.class);
        LogUtils.logException(new IllegalArgumentException("Board not found"));
    }

    /**
     * Bind Views
     */
    private void bindViews() {
        // The casts assume the layout's view types; a layout using other classes would throw here.
        mDecorView = getWindow().getDecorView();
        mDrawingFragmentContainer = (DispatchFrameLayout) findViewById(R.id.drawing_fragment_container);
        mParticipantsContainer = (ViewGroup) findViewById(R.id.participants_container);
        mDrawingToolbar = (DrawingToolbar) findViewById(R.id.drawing_toolbar);
        mSwipeCollapsibleLayout = (SwipeCollapsibleLayout) findViewById(R.id.optionsLayout);
        mChatFragmentContainer = findViewById(R.id.chat_fragment_container);
        mPagePickerFragmentContainer = (SwipeCollapsibleLayout) findViewById(R.id.page_picker_fragment_container);
        mIncomingCallPopup = (SwipeCollapsibleLayout) findViewById(R.id.incomingCallPopup);

        mSyncProgress = findViewById(R.id.syncProgress);
        mAnswerCallButton = findViewById(R.id.answerCallButton);
        mRejectCallButton = findViewById(R.id.rejectCallButton);
        mCallButton = (ImageView) findViewById(R.id.callButton);
        mMicButton = (ImageView) findViewById(R.id.micButton);
        mBackButton = findViewById(R.id.back_button);
        mUndoButton = findViewById(R.id.undo_button);
        mRedoButton = findViewById(R.id.redo_button);
        mPagePickerButton = findViewById(R.id.page_picker_button);
        mChatButton = findViewById(R.id.chat_button);
        mQuestionButton = findViewById(R.id.questionButton);
        mParticipantsButton = findViewById(R.id.participantsButton);
        mNextPageButton = findViewById(R.id.nextPageButton);
        mPreviousPageButton = findViewById(R.id.previousPageButton);

        mOpenMoreMenuButton = findViewById(R.id.more_button);
        // The menu variant depends on device size, and isOwner needs mDrawing, so this must run
        // after the board has loaded.
        if (mTablet) {
            BoardMoreMenuPopup menu = new BoardMoreMenuPopup(this, mOpenMoreMenuButton, isOwner());
            menu.setListener2(mBoardMoreMenuPopupListener);
            this.mBoardMoreMenu = menu;
        } else {
            this.mBoardMoreMenu = new BoardMoreMenuDialog(this, mDrawingId, isOwner());
        }
    }

    private void initListeners() {
        if (mBackButton != null) {
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Answering first sets CALL_IN_HOLD, so if startCall stops early for lack of network or
        // permission, the button stays in a callable state instead of showing an incoming call.
        mAnswerCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIncomingCallPopup.collapse();
                if (isSessionCreated() && mSessionTaskExecutor.isSessionConferenceInProgress()) {
                    setCallState(CallState.CALL_IN_HOLD);
                    startCall();
                }
            }
        });

        // Rejecting is recorded in the session, so resetCallState shows the hold state rather than
        // prompting again.
        mRejectCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIncomingCallPopup.collapse();
                setCallState(CallState.CALL_IN_HOLD);
                mSessionTaskExecutor.setCallRejected();
            }
        });

        // Only tablets have a separate call button; phones reach calls through the more menu's
        // onVoiceCallClick.
        if (mTablet) {
            mCallButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     if (!isSessionCreated()) {
                         return;
                     }
                     if (mSessionTaskExecutor.isInCall()) {
                         endCall();
                     } else {
                         startCall();
                     }
                 }
            });
        }

        // Muting only acts during a call. The session stores the new value and the button shows it
        // at once.
        mMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.log("onMicClick", BoardActivity.class);
                SessionManager session = mSessionTaskExecutor.getSessionManager();
                if (session.isInCall()) {
                    boolean isMute = !session.isMute();
                    session.setMute(isMute);
                    setMuteButtonState(isMute);
                }
            }
        });

        mUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUndoClick();
            }
        });

        mRedoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRedoClick();
            }
        });

        mOpenMoreMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.log("on show more menu click", BoardActivity.class);
                mBoardMoreMenu.show(BoardActivity.this);
            }
        });

        if (mQuestionButton != null) {
            mQuestionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.log("onQuestionClick", BoardActivity.class);
                    openQuestionScreen();
                }
            });
        }
        mBoardMoreMenu.setListener(mBoardMoreMenuListener);
    }

    /**
     * Runs for every active tool change from the view model. It syncs the toolbar, closes the
     * formula editor when another tool takes over, and when a shape or text tool carries an
     * existing action, copies that action's paint into preferences so the options screens show the
     * picked object's style.
     */
    private void setActiveTool(@Nullable Tool tool) {
        mDrawingToolbar.setSelectedTool(tool);
        if (!(tool instanceof FormulaTool) && isFormulaEditorOpen()) {
            closeEditFormula();
        }
        if (tool instanceof ShapeTool) {
            ShapeTool shapeTool = (ShapeTool) tool;
            DrawingAction action = shapeTool.getAction();
            if (action != null) {
                Paint paint = action.getPaint();
                // Widths and sizes pass through the fragment's getInvertedScaledSize and are
                // rounded before being stored as whole-number preferences.
                GeneralPreferences.INSTANCE.getSHAPE_WIDTH().set(this, Math.round(mDrawingFragment.getInvertedScaledSize(paint.getStrokeWidth())));
                GeneralPreferences.INSTANCE.getSHAPE_STROKE_STYLE_INDEX().set(this, paint.getStyle().ordinal());
                GeneralPreferences.INSTANCE.getSHAPE_COLOR().set(this, paint.getColor());
            }
            mShapeOptions.setSelectedShape(shapeTool);
        } else if (tool instanceof TextTool) {
            TextTool textTool = (TextTool) tool;
            DrawingAction action = textTool.getAction();
            if (action != null) {
                Paint paint = action.getPaint();
                // Builds the font bit mask from the paint. A bold, underlined, non-italic face
                // gives 2 | 4 = 6. A null typeface leaves the bold and italic bits clear.
                int textStyle = 0;

                if (paint.getTypeface() != null && paint.getTypeface().isBold()) {
                    textStyle |= BoardActivity.FONT_STYLE_BOLD;
                }
                if (paint.isUnderlineText()) {
                    textStyle |= BoardActivity.FONT_STYLE_UNDERLINE;
                }
                if (paint.getTypeface() != null && paint.getTypeface().isItalic()) {
                    textStyle |= BoardActivity.FONT_STYLE_ITALIC;
                }
                GeneralPreferences.INSTANCE.getTEXT_SIZE().set(this, Math.round(mDrawingFragment.getInvertedScaledSize(paint.getTextSize())));
                GeneralPreferences.INSTANCE.getTEXT_COLOR().set(this, paint.getColor());
                GeneralPreferences.INSTANCE.getTEXT_FONT().set(this, textStyle);
            }
            mTextOptions.setSelectedTool(textTool);
        }
    }

    /**
     * Phones change only the more-menu entries and the mic button, while tablets change the
     * standalone call button's icon and whether it can be pressed.
     */
    private void setCallState(CallState callState) {
        if (mCallState == callState) return;
        mCallState = callState;
        if (!mTablet) {
            switch (mCallState) {
                case CONNECTING:
                    mBoardMoreMenu.setCallStarted(true);
                    mBoardMoreMenu.setCallVisible(true);
                    mMicButton.setVisibility(View.GONE);
                    break;

                case CALL_STARTED:
                    mBoardMoreMenu.setCallStarted(true);
                    mBoardMoreMenu.setCallVisible(true);
                    mMicButton.setVisibility(View.VISIBLE);
                    break;

                case DISCONNECTING:
                case CALL_NOT_STARTED:
                case INCOMING_CALL:
                case CALL_IN_HOLD:
                    mBoardMoreMenu.setCallStarted(false);
                    mBoardMoreMenu.setCallVisible(true);
                    mMicButton.setVisibility(View.GONE);
                    break;

                case CALL_HIDDEN:
                    mBoardMoreMenu.setCallVisible(false);
                    mMicButton.setVisibility(View.GONE);
                    break;
            }
        } else {
            // The button cannot be pressed while connecting; each case below also sets the enabled
            // state explicitly.
            mCallButton.setEnabled(mCallState != CallState.CONNECTING);
            switch (mCallState) {
                case CONNECTING:
                    mCallButton.setImageResource(R.drawable.ic_call_yellow);
                    mCallButton.setVisibility(View.VISIBLE);
                    mCallButton.setEnabled(false);
                    mMicButton.setVisibility(View.GONE);
                    break;

                case CALL_STARTED:
                    mCallButton.setImageResource(R.drawable.ic_call_end);
                    mCallButton.setVisibility(View.VISIBLE);
                    mCallButton.setEnabled(true);
                    mMicButton.setVisibility(View.VISIBLE);
                    break;

                case CALL_NOT_STARTED:
                    mCallButton.setImageResource(mCanStartCall ? R.drawable.ic_call : R.drawable.ic_call_premium);
                    mCallButton.setVisibility(View.VISIBLE);
                    mCallButton.setEnabled(true);
                    mMicButton.setVisibility(View.GONE);
                    break;

                case DISCONNECTING:
                    mCallButton.setImageResource(R.drawable.ic_call_end_yellow);
                    mCallButton.setVisibility(View.VISIBLE);
                    mCallButton.setEnabled(false);
                    mMicButton.setVisibility(View.GONE);
                    break;

                case INCOMING_CALL:
                case CALL_IN_HOLD:
                    mCallButton.setImageResource(R.drawable.ic_call);
                    mCallButton.setVisibility(View.VISIBLE);
                    mCallButton.setEnabled(true);
                    mMicButton.setVisibility(View.GONE);
                    break;

                case CALL_HIDDEN:
                    mCallButton.setVisibility(View.GONE);
                    mMicButton.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Red mic-off icon when muted, accent-coloured mic-on icon otherwise.
     */
    private void setMuteButtonState(boolean mute) {
        mMicButton.setImageResource(mute ? R.drawable.ic_mic_off : R.drawable.ic_mic_on);
        mMicButton.setColorFilter(ContextCompat.getColor(this, mute ? R.color.red : R.color.colorAccent));
    }

    /**
     * The page picker closes first. On finished boards undo passes false and the new cursor is
     * saved per page, so onActionsReloaded can put it back when the page is shown again.
     */
    private void onUndoClick() {
        LogUtils.log("onUndoClick", BoardActivity.class);
        closePagePickerIfShown();
        if (mDrawing.isFinished()) {
            mDrawingFragment.undo(false);
            pagesCursorPosition.put(mDrawingFragment.getCurrentPageNumber(), mDrawingFragment.getLastActionCursor());
        } else {
            mDrawingFragment.undo(true);
        }
    }

    private void onRedoClick() {
        LogUtils.log("onRedoClick", BoardActivity.class);
        closePagePickerIfShown();
        if (mDrawing.isFinished()) {
            mDrawingFragment.redo(false);
            pagesCursorPosition.put(mDrawingFragment.getCurrentPageNumber(),
                    mDrawingFragment.getLastActionCursor());
        } else {
            mDrawingFragment.redo(true);
        }
    }

    /**
     * Based on container expansion, not fragment state, so it is false until the picker is enabled
     * and expanded.
     */
    private boolean isPagePickerOpen() {
        return mPagePickerFragmentContainer.isExpanded();
    }

    /**
     * The thumbnail is saved before the picker expands, so the current page's tile shows its
     * latest content.
     */
    private void openPagePicker() {
        savePageThumbnail();
        mPagePickerFragmentContainer.expand();
    }

    private void closePagePickerIfShown() {
        if (isPagePickerOpen()) {
            closePagePicker();
        }
    }

    private void closePagePicker() {
        mPagePickerFragmentContainer.collapse();
    }

    /**
     * Only one editor at a time: an existing fragment with the tag leaves the call doing nothing.
     * It is added over android.R.id.content so it covers the whole window.
     */
    private void openEditFormula(@Nullable String formula, int color) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EditFormulaFragment.class.getSimpleName());
        if (fragment != null) {
            return;
        }

        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, EditFormulaFragment.Companion.newInstance(formula, color),
                        EditFormulaFragment.class.getSimpleName())
                .commit();
    }

    private void closeEditFormula() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EditFormulaFragment.class
                .getSimpleName());
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    private boolean isFormulaEditorOpen() {
        return getSupportFragmentManager().findFragmentByTag(EditFormulaFragment.class.getSimpleName()) != null;
    }

    /**
     * The confirming dialog's positive button leaves the board through exitBoard, so thumbnails
     * and the result are saved.
     */
    @Override
    public void onPositiveButtonClick() {
        exitBoard();
    }

    /**
     * Free slots are the account page limit minus current pages. With a limit of 50 and 50 pages
     * the result is 0 and a snackbar reports the limit; otherwise the PDF viewer opens and is told
     * how many pages fit. Without an account nothing happens.
     */
    private void importPdf(@NonNull Uri uri) {
        final AccountPreferences account = AccountPreferences.Companion.current(this);
        if (account != null) {
            int pagesAvailable = account.getMaxSessionPages().get(this) - PageManager.getPages(mDrawingId).size();
            if (pagesAvailable == 0) {
                Snackbar.make(findViewById(android.R.id.content), R.string.error_pages_limit_reached, Snackbar.LENGTH_LONG).show();
            } else {
                PdfConverterService.ImportPdfConfigs configs = new PdfConverterService.ImportPdfConfigs(uri, -1, null, 0, null, null, Corner.END, 0);
                PDFViewerDialog.Companion.newInstance(configs, pagesAvailable).show(getSupportFragmentManager(), PDFViewerDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Inserted pages start right after the selected page: with order 2 selected, import starts at
     * order 3. Without a page picker there is no selection, so the request is dropped.
     */
    @Override
    public void onImportPdfPages(@NotNull PdfConverterService.ImportPdfConfigs configs) {
        if (mPagePickerFragment == null) {
            return;
        }
        configs.setDrawingId(mDrawingId);
        configs.setPageStartOrder(mPagePickerFragment.getSelectedPageOrder() + 1);
        ImportPdfInBoardDialog.Companion.newInstance(configs).show(getSupportFragmentManager(), ImportPdfInBoardDialog.class.getSimpleName());
    }

    /**
     * The picker reloads so the new pages appear, then the board jumps to the first inserted page
     * number; an empty list changes nothing.
     */
    @Override
    public void onPDFPagesAdded(@NotNull List<Integer> pagesNumbers) {
        if (pagesNumbers.isEmpty()) {
            return;
        }
        if (mPagePickerOptionEnabled) {
            mPagePickerFragment.reloadPages();
        }
        jumpToPage(pagesNumbers.get(0));
    }

    /**
     * A running recording is stopped first, because startScreenRecording refuses to run during a
     * call and the two are kept apart.
     */
    @Override
    public void onStartCall(CallOptions callOptions) {
        if (isScreenRecordingStarted()) {
            stopScreenRecordingNow();
        }
        startCall(callOptions);
    }

    @Override
    public void onRecordCallOptionRequest() {
        mAccountTaskExecutor.syncAccountData(2, null);
    }

    /**
     * Marks the page modified so saveBoardChanges refreshes the thumbnail. The executor updates
     * either every page or only the current one.
     */
    @Override
    public void onSelectGridType(String gridType, boolean applyForAll) {
        LogUtils.log(String.format("onSelectGridType. type = %s", gridType), BoardActivity.class);
        mPageModified = true;
        mDrawingFragment.setBackgroundType(gridType);

        if (applyForAll) {
            mSessionTaskExecutor.updateAllPagesBackgroundType(mDrawingId, gridType);
        } else {
            mSessionTaskExecutor.updatePageBackgroundType(mDrawingId, mDrawingFragment.getCurrentPageNumber(), gridType);
        }
    }

    /**
     * Moves the image download priority to the chosen page, then updates the picker selection, the
     * drawing and the navigation buttons.
     */
    @Override
    public void onSelectPage(int pageNumber) {
        mSessionTaskExecutor.getSessionManager().resetDownloadImageFilePriority(mDrawingId, pageNumber);
        mPagePickerFragment.selectPage(pageNumber);
        mDrawingFragment.changePage(pageNumber);
        updatePageButtonsState();
    }

    private void startCall() {
        startCall(null);
    }

    /**
     * Needs a network connection and a session that is not already in a call. With no call running
     * and no right to start one, an account sync begins and mAccountTaskObs later retries or opens
     * subscriptions. With mic permission, guests join with default options unless recording;
     * owners, and guests while recording, first pick options in StartCallDialog, which calls back
     * through onStartCall.
     */
    private void startCall(CallOptions options) {
        if (mIncomingCallPopup.isExpanded()) {
            mIncomingCallPopup.collapse();
        }

        // The incoming prompt is collapsed before the network check, so a failed attempt still
        // dismisses it.
        if (!NetworkUtil.hasConnection(this)) {
            Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        if (isSessionCreated() && !mSessionTaskExecutor.getSessionManager().isInCall()) {
            SessionManager session = mSessionTaskExecutor.getSessionManager();
            if (!session.isSessionCallInProgress() && !mCanStartCall) {
                mAccountTaskExecutor.syncAccountData(2, null);
            } else if (PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                final boolean screenRecorderIsStarted = isScreenRecordingStarted();
                final boolean isOwner = isOwner();

                if (!isOwner && !screenRecorderIsStarted) {
                    options = new CallOptions();
                } else if (options == null) {
                    DialogUtils.showAllowingStateLoss(getSupportFragmentManager(), StartCallDialog.newInstance(isOwner, screenRecorderIsStarted));
                    return;
                }

                // The UI shows CONNECTING before the request; onCallStarted or onCallStopped in
                // mEventListener moves it on.
                setCallState(CallState.CONNECTING);
                if (isOwner) {
                    session.startConference(options);
                } else {
                    session.joinConference();
                }
            } else {
                // When askRecordAudioPermission returns false, a dialog offers the app settings
                // instead. The return from settings lands in onActivityResult under
                // REQUEST_RECORD_AUDIO_FOR_CALL, which tries the call again if the permission is
                // now held.
                if (!PermissionUtils.askRecordAudioPermission(this, PERMISSION_RECORD_AUDIO_FOR_CALL)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.need_mic_dialog_title)
                            .setMessage(isOwner() ? R.string.need_mic_dialog_msg_for_call_as_host : R.string.need_mic_dialog_msg_for_call)
                            .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = IntentUtils.getApplicationSettingsIntent(BoardActivity.this);
                                    startActivityForResult(intent, REQUEST_RECORD_AUDIO_FOR_CALL);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            }
        }
    }

    /**
     * Hosts confirm before ending, with a different message when the call is being recorded;
     * guests leave at once. Either way the UI shows DISCONNECTING until the session reports the
     * call stopped.
     */
    private void endCall() {
        if (mSessionTaskExecutor.isInCall()) {
            if (isOwner()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.call_in_process)
                        .setMessage(mSessionTaskExecutor.isInCallRecording() ? R.string.end_record_call_message_as_host : R.string.end_call_message_as_host)
                        .setPositiveButton(R.string.end_call, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setCallState(CallState.DISCONNECTING);
                                mSessionTaskExecutor.leaveConference();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                setCallState(CallState.DISCONNECTING);
                mSessionTaskExecutor.leaveConference();
            }
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a board with no owner id matches a user with
     * no id.
     */
    private boolean isOwner() {
        return TextUtils.equals(mDrawing.getOwnerId(), mViewModel.getUserId());
    }

    // Hides or shows the view which provides tools options
    private void switchToDrawingOption(DrawingOption option) {
        // Each flag compares with one option, so exactly one options screen is visible after the
        // call.
        mFreeLineOptions.setVisible(option == DrawingOption.FREE);
        mShapeOptions.setVisible(option == DrawingOption.SHAPE);
        mTextOptions.setVisible(option == DrawingOption.TEXT);
        mEraserOptions.setVisible(option == DrawingOption.ERASE);
        mImageOptions.setVisible(option == DrawingOption.IMAGE);
    }

    /**
     * Shows a confirmation naming the activated plan.
     */
    @Override
    public void onSubscriptionActivated(@NotNull Subscription subscription) {
        SubscriptionActivatedDialog
                .newInstance(subscription.getName())
                .show(getSupportFragmentManager(),
                        SubscriptionActivatedDialog.class.getSimpleName());
    }

    @Override
    public void onVerify() {
        mAccountTaskExecutor.sendVerificationCode();
    }

    /**
     * Panel state is saved from actual visibility rather than the restore flags, so a panel opened
     * during this visit reopens after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_IMAGE_PATH, mTempImageFileUri);
        outState.putBoolean(STATE_CHAT_WINDOW_OPEN, isChatOpen());
        outState.putBoolean(STATE_PARTICIPANTS_WINDOW_OPEN, isParticipantsOpen());
        outState.putBoolean(STATE_NEW_FINISHED, mNewFinished);
        outState.putBoolean(STATE_PAGE_MODIFIED, mPageModified);
        outState.putLong(STATE_INITIAL_LATEST_CREATED_ACTION_TIME, mInitialLatestCreatedActionTime);
        outState.putSerializable(STATE_PAGES_CURSOR_POSITION, pagesCursorPosition);
    }

    /**
     * Initialize components, add listeners, update views etc.
     */
    @Override
    public void onStart() {
        // Order matters. The account observer and headset receiver start first, the recorder
        // service binds on API 21 and up, refreshBoardState attaches the session, and only then is
        // the first-connection flag cleared, so resetCallState inside refreshBoardState still sees
        // the first start.
        LogUtils.log("activity onStart", BoardActivity.class);
        super.onStart();

        // Account results are observed only while started and removed again in onStop.
        mAccountTaskExecutor.addObserver(this, mAccountTaskObs, 16);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mHeadsetPlugReceiver, filter);
        if (Build.VERSION.SDK_INT >= 21) {
            bindService(new Intent(this, RecorderService.class), mRecorderServiceConnection, BIND_AUTO_CREATE);
        }

        // Page events from the session are routed to mPagesConsumer only between onStart and
        // onStop.
        refreshBoardState();
        mSessionTaskExecutor.getSessionManager().setPagesConsumer(mPagesConsumer);
        mFirstSessionServiceConnection = false;
    }

    /**
     * Remove components, remove listeners, update views etc.
     */
    @Override
    public void onStop() {
        // Mirrors onStart. An attached session is detached; otherwise only the event listener is
        // removed, which covers a listener left from an earlier attach.
        LogUtils.log("activity onStop", BoardActivity.class);
        super.onStop();

        mAccountTaskExecutor.removeObserver(this);
        unregisterReceiver(mHeadsetPlugReceiver);
        mSessionTaskExecutor.getSessionManager().setPagesConsumer(null);
        if (isSessionCreated()) {
            detachSession();
        } else {
            mSessionTaskExecutor.getSessionManager().removeEventListener(mEventListener);
        }
        // Unbinding and clearing the service's listener keep the service from calling into a
        // stopped activity; onServiceConnected also ignores connections that complete after this
        // point.
        if (Build.VERSION.SDK_INT >= 21) {
            unbindService(mRecorderServiceConnection);
            if (mRecorderService != null) {
                mRecorderService.setListener(null);
                mRecorderService = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isFinishing()) {
            LogUtils.log("activity finishing", BoardActivity.class);
            if (this.mViewModel != null && isScreenRecordingStarted()) {
                stopScreenRecordingNow();
            }
            if (isSessionCreated()) {
                if (mSessionTaskExecutor.isInCall()) {
                    mSessionTaskExecutor.leaveConference();
                }
                mSessionTaskExecutor.setParticipantOffline();
            }
        }
        LogUtils.log("activity destroyed", BoardActivity.class);
    }

    /**
     * True only when the session executor is connected to this very board. A connection to board 7
     * while showing board 9 counts as no session.
     */
    private boolean isSessionCreated() {
        return this.mSessionTaskExecutor != null && this.mSessionTaskExecutor.isSessionConnected() &&
                this.mSessionTaskExecutor.getSessionBoardId() == this.mDrawingId;
    }

    /**
     * Registers the event, temporary-action and message consumers, sets host or guest status from
     * the session, then observes participants and marks the user online.
     */
    private void attachSession() {
        SessionManager session = mSessionTaskExecutor.getSessionManager();
        session.addEventListener(mEventListener);
        session.setTemporaryActionConsumer(mTemporaryActionConsumer);
        session.setMessageNotificationConsumer(mMessageNotificationConsumer);
        if (session.isOwner()) {
            setBoardStatus(BoardStatus.HOST);
        } else {
            setBoardStatus(session.getParticipant().isDrawingEnabled() ? BoardStatus.JOINED_CAN_DRAW : BoardStatus.JOINED);
        }

        mViewModel.participantsLiveData.observe(this, mParticipantsObs);
        mSessionTaskExecutor.setParticipantOnline();
    }

    /**
     * Unregisters everything attachSession added and removes pointer dots from others, since their
     * removal events would no longer arrive.
     */
    private void detachSession() {
        SessionManager session = mSessionTaskExecutor.getSessionManager();

        session.removeEventListener(mEventListener);
        session.setTemporaryActionConsumer(null);
        session.setParticipantsConsumer(null);
        session.setMessageNotificationConsumer(null);
        // The user is marked away only when the activity stops for real: not on rotation, not when
        // finishing, and not when the question screen was opened on purpose.
        if (!isChangingConfigurations() && !isFinishing()) {
            if (!mDoNotChangeStatus) {
                mSessionTaskExecutor.setParticipantAway();
            }
            mDoNotChangeStatus = false;
        }
        mDrawingFragment.removeAllPointerDotActions();
    }

    /**
     * Each branch checks its own result; unknown request codes are ignored after the superclass
     * has seen them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The camera writes to the fixed temp file whose content uri onTakePhoto passed to it.
            // The file is checked before use, because RESULT_OK alone does not prove the photo was
            // saved.
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    File image = FileManager.Companion.getTempImageActionFile(this);
                    if (image.exists()) {
                        mViewModel.setActiveTool(new ImageTool(Uri.fromFile(image), null, false));
                    } else {
                        Toast.makeText(this, R.string.error_file_not_found, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Both gallery and document pickers use this code; the chosen uri becomes an ImageTool
            // for placement.
            case REQUEST_SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    if (data == null || data.getData() == null) {
                        Toast.makeText(this, R.string.error_file_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        mViewModel.setActiveTool(new ImageTool(data.getData(), null, false));
                    }
                }
                break;
            case REQUEST_SELECT_PDF:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    importPdf(data.getData());
                }
                break;
            // The activated plan arrives as a Serializable extra and is shown through
            // onSubscriptionActivated.
            case REQUEST_SUBSCRIPTION:
                if (resultCode == RESULT_OK && data != null) {
                    Subscription subscription = (Subscription) data.getSerializableExtra("extra.subscription");
                    onSubscriptionActivated(subscription);
                }
                break;
            // Coming back from app settings: the call is retried only if the mic permission is now
            // granted and the session is still attached.
            case REQUEST_RECORD_AUDIO_FOR_CALL:
                if (PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO) &&
                        isSessionCreated()) {
                    startCall();
                }
                break;
            case REQUEST_RECORD_AUDIO_FOR_SCREEN_RECORD:
                if (PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    startScreenRecording();
                }
                break;
            // After signing in, account capabilities, call state, recorder UI, share button and
            // board record are refreshed, then sharing resumes through prepareBroadcast.
            case REQUEST_SIGN_IN:
                // returned from sign in
                if (resultCode == RESULT_OK) {
                    reloadAccountPreferences();
                    resetCallState();
                    resetScreenRecorderUIState();
                    mBoardMoreMenu.updateShareButtonState(mBoardStatus);
                    mDrawing = DrawingManager.getDrawing(mDrawingId);
                    prepareBroadcast();
                }
                break;
            // The MediaProjection consent result, both code and data, goes to RecorderService,
            // which needs it to capture the screen.
            case REQUEST_SCREEN_RECORD:
                if (resultCode == RESULT_OK && data != null && Build.VERSION.SDK_INT >= 21) {
                    RecorderService.Companion.startRecording(this, resultCode, data,
                            mDrawingId, mDrawing.getName(), mDrawing.getGroupId());
                }
                break;
        }
    }

    /**
     * Adds a join banner for the participant; mParticipantsObs calls this only while the
     * participants panel is closed.
     */
    private void showParticipantJoinMessage(ParticipantEntity participant) {
        NotificationData data = new NotificationData();
        data.setParticipantJoin(true);
        data.setParticipantId(participant.getId());
        data.setParticipantName(participant.getName());
        mSessionNotificationHelper.addNotification(data);
    }

    /**
     * Starts intent to pick image
     */
    public void pickImage() {
        // Opens a gallery picker for any image type; the result arrives as REQUEST_SELECT_PHOTO. A
        // toast reports when no app can handle the intent.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (IntentUtils.ensureApplication(BoardActivity.this, intent)) {
            startActivityForResult(intent, REQUEST_SELECT_PHOTO);
        } else {
            Toast.makeText(BoardActivity.this, R.string.warning_gallery_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks in order: an app that can pick a PDF, a signed-in account, the unlimited-import
     * right, then free page slots. Without the right, an online device syncs the account and
     * resumes through mAccountTaskObs, while an offline one goes straight to the subscription
     * screen.
     */
    public void checkAndStartPickPdf() {
        Intent intent = IntentUtils.createPickLocalPdfIntent();
        if (IntentUtils.ensureApplication(this, intent)) {
            final AccountPreferences account = AccountPreferences.Companion.current(this);
            if (account != null) {
                if (account.getCanImportPDFUnlimited().get(this)) {
                    int pagesAvailable = account.getMaxSessionPages().get(this) - PageManager.getPages(mDrawingId).size();
                    if (pagesAvailable == 0) {
                        Snackbar.make(findViewById(android.R.id.content), R.string.error_pages_limit_reached, Snackbar.LENGTH_LONG).show();
                    } else {
                        startActivityForResult(intent, REQUEST_SELECT_PDF);
                    }
                } else {
                    if (NetworkUtil.hasConnection(this)) {
                        mAccountTaskExecutor.syncAccountData(TASK_REQUEST_IMPORT_PDF, null);
                    } else {
                        SubscriptionsDialog.showSubscriptionScreen(this, REQUEST_SUBSCRIPTION);
                    }
                }
            } else {
                LogUtils.log("Import PDF failed isn't signed in", BoardActivity.class);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.account_required_dialog_title)
                        .setMessage(R.string.account_required_dialog_msg)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.warning_pdf_app_not_found, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the document picker and limits choices to PNG and JPEG through EXTRA_MIME_TYPES, while
     * the broader image type keeps matching apps listed.
     */
    public void pickImageFromFiles() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg"});

        if (IntentUtils.ensureApplication(BoardActivity.this, intent)) {
            startActivityForResult(intent, REQUEST_SELECT_PHOTO);
        } else {
            Toast.makeText(BoardActivity.this, R.string.warning_gallery_app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the screen into the finished state. The participants fragment is only hidden, while
     * chat is removed with commitNow, so the enableChatOption run by setBoardStatus finds no old
     * chat fragment by tag and builds one for the finished board.
     */
    private void stopSessionConnection(boolean exitBoard) {
        mNewFinished = true;
        detachSession();
        if (mParticipantsFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(mParticipantsFragment).commit();
            mParticipantsFragment = null;
        }
        if (mChatFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(mChatFragment).commitNow();
            mChatFragment = null;
            mChatOptionEnabled = false;
            mChatFragmentContainer.setVisibility(View.GONE);
        }
        // Participants are cleared after the status change, so the next join check starts from an
        // empty list.
        setBoardStatus(BoardStatus.FINISHED);
        mParticipants.clear();
        if (exitBoard) {
            exitBoard();
        }
    }

    /**
     * An empty grant array, as on an interrupted request, counts as denied. Each grant re-runs the
     * action that asked for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_PICK_IMAGE_GALLERY:
                if (grantResults.length > 0 && PermissionUtils.checkPermissionGranted(grantResults[0])) {
                    pickImage();
                }
                break;
            case PERMISSION_REQUEST_PICK_IMAGE_FILES:
                if (grantResults.length > 0 && PermissionUtils.checkPermissionGranted(grantResults[0])) {
                    pickImageFromFiles();
                }
                break;
            case PERMISSION_REQUEST_PICK_PDF:
                if (grantResults.length > 0 && PermissionUtils.checkPermissionGranted(grantResults[0])) {
                    checkAndStartPickPdf();
                }
                break;
            // With the mic granted, screen capture consent is requested straight away, skipping
            // startScreenRecording's in-call check.
            case PERMISSION_RECORD_AUDIO:
                if (grantResults.length > 0 && PermissionUtils.checkPermissionGranted(grantResults[0])) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                        Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
                        startActivityForResult(screenCaptureIntent, REQUEST_SCREEN_RECORD);
                    }
                }
                break;
            case PERMISSION_RECORD_AUDIO_FOR_CALL:
                if (grantResults.length > 0 && PermissionUtils.checkPermissionGranted(grantResults[0])) {
                    startCall();
                }
                break;
            case PERMISSION_LOAD_SHARED_IMAGE:
                if (grantResults.length > 0 && PermissionUtils.checkPermissionGranted(grantResults[0])) {
                    if (mTempImageFileUri != null) {
                        mViewModel.setActiveTool(new ImageTool(mTempImageFileUri, null, false));
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Back closes things in priority order: formula editor, participants, chat, page picker, zoom,
     * recording, running call. Only when none applies does the board exit, asking for a name first
     * if it has none.
     */
    @Override
    public void onBackPressed() {
        LogUtils.log("onBackPressed", BoardActivity.class);

        if (isFormulaEditorOpen()) {
            closeEditFormula();
        } else if (isParticipantsOpen()) {
            closeParticipantsIfShown();
        } else if (isChatOpen()) {
            closeChat();
        } else if (isPagePickerOpen()) {
            closePagePicker();
        } else if (mDrawingFragment != null && mDrawingFragment.resetScale()) {
            // zoom was reset, stay on the board
        } else if (isScreenRecordingStarted()) {
            // Stopping a recording asks for confirmation with exit set to true, so onStopRecording
            // continues the back navigation afterwards.
            stopScreenRecording(true);
        } else if (isSessionCreated() && mSessionTaskExecutor.isInCall()) {
            // Message choice: a recording host, a non-recording host and a guest each get their
            // own message.
            boolean isRecording = mSessionTaskExecutor.isInCallRecording();
            int message = isOwner() ? (isRecording ? R.string.end_record_call_to_exit_message_as_host : R.string.end_call_to_exit_message_as_host) :
                    R.string.end_call_to_exit_message_as_guest;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.call_in_process)
                    .setMessage(message)
                    .setPositiveButton(R.string.end_call_button_exit_board, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isSessionCreated() && mSessionTaskExecutor.isInCall()) {
                                setCallState(CallState.DISCONNECTING);
                                mSessionTaskExecutor.leaveConference();
                            }
                            // Re-runs back handling after leaving the call, so the remaining
                            // steps, such as naming an unnamed board, still happen.
                            onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            // An unnamed board opens the rename dialog with the EXIT request, and
            // onRenameDashboardItem calls onBackPressed again once it has a name.
            if (TextUtils.isEmpty(mDrawing.getName())) {
                RenameItemDialog.Companion.newInstance(mDrawingId, mDrawing.getName(), RENAME_DIALOG_REQUEST_EXIT)
                        .show(getSupportFragmentManager(), RenameItemDialog.class.getSimpleName());
            } else {
                exitBoard();
            }
        }
    }

    /**
     * The guard keeps repeated progress events from restarting the spin. The arrow turns 360
     * degrees every 700 ms around its centre, repeating until hideSyncProgress clears it.
     */
    private void showSyncProgress() {
        if (mSyncProgress.getVisibility() == View.VISIBLE) return;

        mSyncProgress.setVisibility(View.VISIBLE);
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(700);
        rotate.setRepeatCount(Animation.INFINITE);
        mSyncProgress.startAnimation(rotate);
    }

    private void hideSyncProgress() {
        if (mSyncProgress.getVisibility() == View.GONE) return;

        mSyncProgress.clearAnimation();
        mSyncProgress.setVisibility(View.GONE);
    }

    /**
     * Detaches the page consumer before finishing so late page events do not touch the closing
     * screen, and reports newly shared or finished to the caller.
     */
    private void exitBoard() {
        LogUtils.log("exit board", BoardActivity.class);
        saveBoardChanges();
        if (mSessionTaskExecutor != null) {
            mSessionTaskExecutor.getSessionManager().setPagesConsumer(null);
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_IS_NEW_SHARED, mNewShared);
        intent.putExtra(EXTRA_IS_NEW_FINISHED, mNewFinished);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Finished boards are saved only when they became finished during this visit, and nothing is
     * saved once the view model's thumbnail bitmaps have been recycled.
     */
    private void saveBoardChanges() {
        DrawingEntity drawing = DrawingManager.getDrawing(mDrawingId);
        boolean isFinished = drawing.isFinished();
        if ((isFinished && !mNewFinished) || mViewModel.getThumbnailBitmapsRecycled()) return;

        long latestCreatedActionTime = ActionManager.Companion.getLatestCreatedActionTime(mDrawingId);
        boolean hasConnection = NetworkUtil.hasConnection(this);
        // A thumbnail is saved when new actions exist (baseline 1000, newest 1500), when an
        // uninitialized board is online, or when the page was modified without new actions.
        if (mInitialLatestCreatedActionTime < latestCreatedActionTime ||
                (!mDrawing.isInitialized() && hasConnection) ||
                mPageModified) {
            savePageThumbnail();
        }
    }

    /**
     * Skips work when the stored thumbnail is already newer than the page's last action.
     */
    private void savePageThumbnail() {
        int pageNumber = mDrawingFragment.getCurrentPageNumber();
        File image = FileManager.Companion.getInstance(this).getPageThumbnail(mDrawingId, pageNumber);

        long latestActionTime = ActionManager.Companion.getLatestCreatedActionTime(mDrawingId, pageNumber);
        // A page with no actions reports 0, which is replaced by the current time so an existing
        // file is treated as stale only if older than now.
        latestActionTime = latestActionTime == 0 ? System.currentTimeMillis() : latestActionTime;
        if (image.exists() && image.lastModified() >= latestActionTime) {
            return;
        }

        Bitmap bitmap = mDrawingFragment.createDrawingImage();
        if (bitmap == null) {
            return;
        }
        int order = mDrawingFragment.getCurrentPageOrder();
        // The saved time is the action time plus one second. With last action 5000 the file is
        // stamped 6000, so the next check (6000 >= 5000) skips until another action is drawn.
        mSessionTaskExecutor.savePageThumbnail(mDrawingId, pageNumber, order, bitmap, latestActionTime + 1000);
    }

    /**
     * Before API 21 screen recording is hidden entirely. On newer versions nothing happens until
     * the recorder service is bound, so a call from onCreate, before onStart binds it, leaves the
     * menu as it is.
     */
    private void resetScreenRecorderUIState() {
        if (Build.VERSION.SDK_INT < 21) {
            mBoardMoreMenu.setRecordingVisible(false);
        } else if (mRecorderService != null) {
            setScreenRecorderUIState(mRecorderService.getState());
        }
    }

    /**
     * Maps recorder states to menu state and, on API 24 and up, to the floating recording
     * controller kept in the view model so it outlives recreation.
     */
    private void setScreenRecorderUIState(int state) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        switch (state) {
            // not recording
            case 5:
            // Recording is offered with the same rule as calls: (!enterprise && upgradable) ||
            // canStartScreenRecording. Any floating controller is removed and dropped from the
            // view model.
            case 1:
                boolean recordingVisible = (!mIsEnterprise && mIsSubscriptionUpgradable) || mCanStartScreenRecording;
                mBoardMoreMenu.setRecordingVisible(recordingVisible);
                mBoardMoreMenu.setRecordingStarted(false);

                if (Build.VERSION.SDK_INT >= 24) {
                    RecordingControllerScreen controllerScreen = mViewModel.getRecordingControllerScreen();
                    if (controllerScreen != null) {
                        controllerScreen.remove();
                        controllerScreen.setListener(null);
                        mViewModel.setRecordingControllerScreen(null);
                    }
                }
                break;

            // recording or paused (4)
            case 3:
            // While recording or paused, the menu shows a started recording, and the controller is
            // created if needed, re-pointed at this activity and listener, shown, and set to
            // paused for state 4.
            case 4:
                mBoardMoreMenu.setRecordingStarted(true);
                mBoardMoreMenu.setRecordingVisible(true);
                if (Build.VERSION.SDK_INT >= 24) {
                    RecordingControllerScreen controllerScreen = this.mViewModel.getRecordingControllerScreen();

                    if (controllerScreen == null) {
                        controllerScreen = new RecordingControllerScreen();
                        mViewModel.setRecordingControllerScreen(controllerScreen);
                    }
                    controllerScreen.setListener(mRecordingControllerListener);
                    controllerScreen.setActivity(this);

                    controllerScreen.show();
                    controllerScreen.setPaused(state == 4);
                }
                break;
        }
    }

    /**
     * Any bound service state other than the two not-recording values counts as started, including
     * paused.
     */
    private boolean isScreenRecordingStarted() {
        return Build.VERSION.SDK_INT >= 21 && mRecorderService != null &&
                mRecorderService.getState() != 5 &&
                mRecorderService.getState() != 1;
    }

    /**
     * Recording is refused during a call. With the mic granted, the system screen-capture consent
     * opens and its result comes back as REQUEST_SCREEN_RECORD.
     */
    private void startScreenRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (mSessionTaskExecutor.isInCall()) {
            Snackbar.make(mDecorView, R.string.error_can_not_record_while_in_call, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(screenCaptureIntent, REQUEST_SCREEN_RECORD);
        } else {
            // When the permission request cannot be shown, a dialog offers the app settings;
            // returning from there lands in REQUEST_RECORD_AUDIO_FOR_SCREEN_RECORD.
            if (!PermissionUtils.askRecordAudioPermission(this, PERMISSION_RECORD_AUDIO)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.need_mic_dialog_title)
                        .setMessage(R.string.need_mic_dialog_msg_for_recording)
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = IntentUtils.getApplicationSettingsIntent(BoardActivity.this);
                                startActivityForResult(intent, REQUEST_RECORD_AUDIO_FOR_SCREEN_RECORD);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        }
    }

    /**
     * Both pause and resume ignore the request when the service is not bound.
     */
    private void pauseScreenRecording() {
        if (Build.VERSION.SDK_INT < 21) return;
        if (mRecorderService != null) {
            mRecorderService.pause();
        }
    }

    private void resumeScreenRecording() {
        if (Build.VERSION.SDK_INT < 21) return;

        if (mRecorderService != null) {
            mRecorderService.resume();
        }
    }

    /**
     * Pauses first so recording does not continue while the user decides. The dialog opens only if
     * the service reports the paused state, and it is told whether this call did the pausing.
     */
    private void stopScreenRecording(boolean exit) {
        if (Build.VERSION.SDK_INT < 21) return;

        if (mRecorderService != null) {
            // 4 is the paused state
            boolean pauseToOpenDialog = mRecorderService.getState() != 4;
            if (pauseToOpenDialog) {
                mRecorderService.pause();
            }
            if (mRecorderService.getState() == 4) {
                StopRecordingDialog.newInstance(exit, pauseToOpenDialog)
                        .show(getSupportFragmentManager(), StopRecordingDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Stops immediately without a dialog; used before calls and when the board closes.
     */
    private void stopScreenRecordingNow() {
        if (Build.VERSION.SDK_INT < 21) return;

        if (mRecorderService != null) {
            mRecorderService.stop();
        }
    }

    /**
     * Undo needs at least one action above the locked position and redo needs actions beyond the
     * cursor. With locked -1, cursor 1 and 3 actions, undo is on (1 > 0) and redo is on (1 < 3);
     * at cursor 3 redo turns off.
     */
    private void updateUndoRedoState() {
        if (mDrawingFragment != null) {
            int cursorPosition = mDrawingFragment.getLastActionCursor();
            int lockedPosition = mDrawingFragment.getLockedPosition();
            int actionsCount = mDrawingFragment.getActionsCount();
            mUndoButton.setEnabled(cursorPosition > lockedPosition + 1);
            mRedoButton.setEnabled(cursorPosition < actionsCount);
        }
    }

    /**
     * Routes the chosen colour to the listener, which applies and stores it, and to the screen,
     * which shows it. A formula colour is applied only when the editor is open.
     */
    @Override
    public void onSelectColor(int colorCode, int id) {
        switch (colorCode) {
            case 1: // free line color
                mFreeLineOptionsListener.onColorPicked(id);
                mFreeLineOptions.setColor(id);
                break;
            case 2: // shape color
                mShapeOptionsListener.onColorPicked(id);
                mShapeOptions.setColor(id);
                break;
            case 3: // text color
                mTextOptionsListener.onColorPicked(id);
                mTextOptions.setColor(id);
                break;
            case 4: // formula color
                EditFormulaFragment formulaFragment = (EditFormulaFragment) getSupportFragmentManager().findFragmentByTag(EditFormulaFragment.class.getSimpleName());
                if (formulaFragment != null) {
                    formulaFragment.setColor(id);
                }
                break;
        }
    }

    /**
     * Stopping a session needs the network; offline, a snackbar reports the disconnection and
     * nothing is sent.
     */
    @Override
    public void onLeaveSession() {
        if (NetworkUtil.hasConnection(this)) {
            mSessionTaskExecutor.stopSession(-1, null);
        } else {
            Snackbar.make(mDecorView, R.string.disconnected, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * The recording stops before back handling continues, so onBackPressed does not find it
     * running and ask again.
     */
    @Override
    public void onStopRecording(boolean exit) {
        LogUtils.log("Stop recording click", BoardActivity.class);
        stopScreenRecordingNow();
        if (exit) {
            onBackPressed();
        }
    }

    /**
     * Resuming is the dialog's cancel path for a recording paused to show it.
     */
    @Override
    public void onResumeRecording() {
        resumeScreenRecording();
    }

    @Override
    public void onRenameDashboardItem(long id, @NotNull String name, int request) {
        // Boards with a server id are renamed through the sync executor. Local-only boards are
        // reloaded first, so other fields are current, then renamed in the database.
        if (!TextUtils.isEmpty(mDrawing.getServerId())) {
            mSyncTaskExecutor.renameBoard(id, name);
        } else {
            mDrawing = DrawingManager.getDrawing(mDrawingId);
            mDrawing.setName(name);
            DrawingManager.updateDrawing(mDrawing);
        }

        // The request code says which flow to resume once the board has a name.
        if (request == RENAME_DIALOG_REQUEST_EXIT) {
            onBackPressed();
        } else if (request == RENAME_DIALOG_REQUEST_SHARE) {
            prepareBroadcast();
        }
    }

    /**
     * Sharing requires, in order, a current account id, a board name, the session executor, an
     * account record and the share right. Each missing step opens the dialog that supplies it, and
     * the sign-in and rename results call back into this method.
     */
    private void prepareBroadcast() {
        String currentAccountId = GeneralPreferences.INSTANCE.getCURRENT_ACCOUNT().get(this);
        if (currentAccountId == null) {
            SignInToShareDialog.newInstance(mDrawingId)
                    .show(getSupportFragmentManager(), SignInToShareDialog.class.getSimpleName());
        } else if (TextUtils.isEmpty(mDrawing.getName())) {
            RenameItemDialog.Companion.newInstance(mDrawingId, mDrawing.getName(), RENAME_DIALOG_REQUEST_SHARE).show(getSupportFragmentManager(), RenameItemDialog.class.getSimpleName());
        } else if (mSessionTaskExecutor != null) {
            AccountPreferences account = AccountPreferences.Companion.current(this);
            if (account == null) {
                SignInToShareDialog.newInstance(mDrawingId).show(getSupportFragmentManager(), SignInToShareDialog.class.getSimpleName());
            } else if (account.getCanShareSession().get(this)) {
                ShareBoardDialog.Companion.newInstance(mDrawingId).show(getSupportFragmentManager(), ShareBoardDialog.class.getSimpleName());
            } else {
                SubscriptionsDialog.showSubscriptionScreen(this, REQUEST_SUBSCRIPTION);
            }
        }
    }

    /**
     * The sign-in result arrives as REQUEST_SIGN_IN, which refreshes the account and resumes
     * sharing.
     */
    @Override
    public void onSignIn(long boardId) {
        startActivityForResult(SignInActivity.makeReturnIntent(this, null), REQUEST_SIGN_IN);
    }

    /**
     * Null and empty messages are dropped before reaching the session.
     */
    @Override
    public void onSendMessageClick(String message) {
        if (message != null && !message.isEmpty()) {
            mSessionTaskExecutor.sendMessage(message);
        }
    }

    @Override
    public void onCloseChatClick() {
        closeChat();
    }

    /**
     * Slides the panel in from the right over 150 ms. A panel never laid out is measured first, so
     * its start offset is its real width rather than 0. It becomes visible when the animation
     * starts, and the unread count resets.
     */
    private void openChat() {
        if (mChatFragmentContainer.getMeasuredWidth() == 0) {
            mChatFragmentContainer.measure(-1, -1);
        }
        this.mUnreadMessagesCount = 0;
        mChatFragmentContainer.setTranslationX(mChatFragmentContainer.getMeasuredWidth());
        mChatFragmentContainer.animate().translationX(0).setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mChatFragmentContainer.setVisibility(View.VISIBLE);
                    }
                }).start();
        mChatFragment.scrollMessagesToEnd();
    }

    /**
     * Reads visibility, so during the closing slide it still reports open until the animation
     * ends.
     */
    private boolean isChatOpen() {
        return mChatFragmentContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * The panel slides out by its measured width and is hidden only when the animation ends.
     */
    private void closeChat() {
        mChatFragmentContainer.setTranslationX(0);
        mChatFragmentContainer.animate().translationX(mChatFragmentContainer.getMeasuredWidth()).setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mChatFragmentContainer.setVisibility(View.GONE);
                    }
                }).start();
    }

    /**
     * Same slide-in as chat, also measuring the container first if it has no width yet.
     */
    private void openParticipants() {
        if (mParticipantsContainer.getMeasuredWidth() == 0) {
            mParticipantsContainer.measure(-1, -1);
        }
        mParticipantsContainer.setTranslationX(mParticipantsContainer.getMeasuredWidth());
        mParticipantsContainer.animate().translationX(0).setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mParticipantsContainer.setVisibility(View.VISIBLE);
                    }
                }).start();
    }

    private boolean isParticipantsOpen() {
        return mParticipantsContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Public because the participants fragment calls it through its Listener. Nothing happens when
     * the panel is already hidden.
     */
    @Override
    public void closeParticipantsIfShown() {
        if (!isParticipantsOpen()) {
            return;
        }
        mParticipantsContainer.setTranslationX(0);
        mParticipantsContainer.animate().translationX(mParticipantsContainer.getMeasuredWidth()).setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mParticipantsContainer.setVisibility(View.GONE);
                    }
                }).start();
    }

    /**
     * Writes the edited formula and its colour into the drawing's current action.
     */
    @Override
    public void onApplyFormula(@NotNull String formula, int color) {
        mDrawingFragment.setFormulaInput(formula);
        mDrawingFragment.updateCurrantActionColor(color);
    }

    @Override
    public void onInviteParticipantClick() {
        openParticipants();
    }

    /**
     * Toggles chat relative to the session's current option; nothing happens without an attached
     * session.
     */
    @Override
    public void onChangeChatState() {
        if (isSessionCreated()) {
            boolean isEnabled = mSessionTaskExecutor.getSessionManager().getBoardOptions().getChatEnabled();
            mSessionTaskExecutor.setChatState(mDrawingId, !isEnabled);
        }
    }

    /**
     * The copy request is queued before leaving; it runs in the sync executor after this screen
     * closes.
     */
    @Override
    public void onCopyBoard() {
        mSyncTaskExecutor.copyBoard(mDrawingId, 1);
        exitBoard();
    }

    /**
     * Re-sharing a finished board goes through the full sharing checks again.
     */
    @Override
    public void onReshareBoard() {
        prepareBroadcast();
    }

    /**
     * Finished boards switch pages locally. Live boards do not switch here but hand the page to
     * the session executor; the drawing fragment changes page only through onSelectPage or the
     * pages consumer's onActivePageChanged.
     */
    private void jumpToPage(int pageNumber) {
        if (this.mDrawing.isFinished()) {
            onSelectPage(pageNumber);
        } else {
            this.mSwipeCollapsibleLayout.collapse();
            this.mSessionTaskExecutor.addActivePageAction(mDrawingId, pageNumber);
        }
    }

    /**
     * Tablets open dialogs over the board, phones open QuestionActivity. With questions stored the
     * results open, otherwise question creation does.
     */
    private void openQuestionScreen() {
        QuestionManager manager = new QuestionManager(this);
        boolean hasQuestions = manager.hasQuestions(mDrawing.getId());
        if (mTablet) {
            if (hasQuestions) {
                AnalyticsUtils.logEvent("board_questions_open");
                QuestionResultsFragment.Companion
                        .newInstance(mDrawingId, null)
                        .show(getSupportFragmentManager(), QuestionResultsFragment.class.getSimpleName());
            } else {
                AnalyticsUtils.logEvent("board_create_question_open");
                CreateQuestionFragment.Companion
                        .newInstance(mDrawingId)
                        .show(getSupportFragmentManager(), CreateQuestionFragment.class.getSimpleName());
            }
        } else {
            // Set before the activity launches so the onStop it causes does not mark the user
            // away.
            mDoNotChangeStatus = true;
            if (hasQuestions) {
                AnalyticsUtils.logEvent("board_questions_open");
                startActivity(QuestionActivity.Companion.makeIntent(this, mDrawingId));
            } else {
                AnalyticsUtils.logEvent("board_create_question_open");
                startActivity(QuestionActivity.Companion.makeIntentToCreateQuestion(this, mDrawingId));
            }
        }
    }

    /**
     * Hides the formula tool, and if it is active, falls back to the marker as both active and
     * reset tool.
     */
    private void setFormulaSupported(boolean supported) {
        mDrawingToolbar.setFormulaToolVisible(supported);
        if (!supported && mViewModel.getActiveTool() instanceof FormulaTool) {
            mViewModel.setActiveTool(MarkerTool.INSTANCE);
            mViewModel.setResetTool(MarkerTool.INSTANCE);
        }
    }

    /**
     * The label shows a 1-based position: order 2 of 5 pages gives "3/5", with both buttons on. On
     * the last order only previous stays on.
     */
    private void updatePageButtonsState() {
        if (!mPageNavigationButtonsAvailable) {
            return;
        }
        int selectedOrder = mPagePickerFragment.getSelectedPageOrder();
        final int pagesCount = mPagePickerFragment.getPagesCount();
        if (mPagePickerButton instanceof TextView) {
            ((TextView) mPagePickerButton).setText((selectedOrder + 1) + "/" + pagesCount);
        }
        mNextPageButton.setEnabled(selectedOrder < pagesCount - 1);
        mPreviousPageButton.setEnabled(selectedOrder > 0);
    }

    /**
     * A board with no pages gets one, so the picker and drawing fragment always have a page to
     * show.
     */
    private void correctPagesIfNeeded() {
        List<PageEntity> pages = PageManager.getPages(mDrawingId);
        if (pages.isEmpty()) {
            PageManager pageManager = new PageManager(this);
            pageManager.addPage(mDrawingId);
        }
    }

    /**
     * Offered only to the owner with an account that can create sessions, or can share or upgrade.
     */
    private void showFinishedSessionDialog() {
        if (!isOwner()) {
            return;
        }
        AccountPreferences account = AccountPreferences.Companion.current(this);
        if (account == null) {
            return;
        }
        boolean canCreateSession = account.getCanCreateSession().get(this);
        boolean canShareOrUpgrade = account.getCanShareSession().get(this)
                || account.isSubscriptionUpgradable().get(this);
        if (!canCreateSession && !canShareOrUpgrade) {
            return;
        }
        FinishedSessionDialog.Companion.newInstance()
                .show(getSupportFragmentManager(), FinishedSessionDialog.class.getSimpleName());
    }

    // Draws the count as a round badge over the top right corner of the given icon
    private Drawable appendCountToChatIcon(Drawable icon, int count) {
        // The badge radius is half of 16 dp: at density 2, 32 px / 2 = 16 px. The 12 sp text size
        // scales with the user's font setting.
        int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()) / 2;
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        Bitmap badge = BitmapUtils.createRoundTextBitmap(radius, ContextCompat.getColor(this, R.color.blue_500), textSize,
                String.valueOf(count));
        BitmapDrawable badgeDrawable = new BitmapDrawable(getResources(), badge);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{icon, badgeDrawable});
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        // The badge layer's left and bottom insets are half the icon: on a 48x48 icon it fills the
        // 24x24 top-right quarter, while the icon layer keeps its full bounds.
        layerDrawable.setLayerInset(1, icon.getIntrinsicWidth() / 2, 0, 0, icon.getIntrinsicHeight() / 2);
        return layerDrawable;
    }

    /**
     * Page events from the session. Picker updates are skipped until the picker exists, but an
     * active page change always moves the drawing fragment.
     */
    private SessionManager.PagesConsumer mPagesConsumer = new SessionManager.PagesConsumer() {
        @Override
        public void onPageAdd(@NotNull PageEntity page) {
            if (!mPagePickerOptionEnabled) return;
            mPagePickerFragment.addPage(page);
            updatePageButtonsState();
        }

        @Override
        public void onPageUpdate(@NotNull PageEntity page) {
            // Only the visible page's background is redrawn; other pages pick up changes when
            // opened.
            if (page.getNumber() == mDrawingFragment.getCurrentPageNumber()) {
                mDrawingFragment.updateBackgroundAction(page.getBackgroundColor(), page.getBackgroundType());
            }
        }

        @Override
        public void onPageRemoved(@NotNull PageEntity page) {
            if (!mPagePickerOptionEnabled) return;
            mPagePickerFragment.removePage(page);
            updatePageButtonsState();
        }

        @Override
        public void onChangeOrders(@NotNull List<Integer> pagesNumbers) {
            if (!mPagePickerOptionEnabled) return;
            mPagePickerFragment.reorderPages(pagesNumbers);
            updatePageButtonsState();
        }

        @Override
        public void onActivePageChanged(int pageNumber) {
            if (mPagePickerOptionEnabled) {
                mPagePickerFragment.selectPage(pageNumber);
                updatePageButtonsState();
            }
            mDrawingFragment.changePage(pageNumber);
        }
    };

    // task results: 0 = in progress, 1 = success, 2 = failure
    Observer<SyncTaskExecutor.Task> mSyncTaskObs = new Observer<SyncTaskExecutor.Task>() {
        @Override
        public void onChanged(SyncTaskExecutor.Task status) {
            // Each task branch returns, so a status runs only its own handler. Shape templates
            // apply whatever board id they carry, because they are not tied to a board.
            if (status.getTask() == 34) {
                if (status.getResult() == 1 && status.getData() instanceof PathDataMeta) {
                    mShapeOptions.applyPathDataTemplates((PathDataMeta) status.getData());
                }
                return;
            }
            if (status.getTask() == 1) {
                // Updates for other boards are ignored. On success the board is reloaded so the
                // phone menu dialog shows the new title.
                if (status.getTargetId() != mDrawingId) {
                    return;
                }
                if (status.getResult() == 1) {
                    dismissProgress();
                    mDrawing = DrawingManager.getDrawing(mDrawingId);
                    if (mBoardMoreMenu instanceof BoardMoreMenuDialog) {
                        ((BoardMoreMenuDialog) mBoardMoreMenu).setBoardTitle(mDrawing.getName());
                    }
                } else if (status.getResult() == 2) {
                    dismissProgress();
                    if (status.getErrorMsgRes() != null) {
                        Snackbar.make(findViewById(android.R.id.content), status.getErrorMsgRes(), Snackbar.LENGTH_SHORT).show();
                    }
                } else if (status.getResult() == 0) {
                    showProgress();
                }
                return;
            }

            // This task carries the board id in its return data as a Long; anything else is
            // ignored. On success sharing resumes.
            if (status.getTask() == 18) {
                if (!(status.getReturnData() instanceof Long)) {
                    return;
                }

                if (((Long) status.getReturnData()) != mDrawingId) {
                    return;
                }
                if (status.getResult() == 1) {
                    dismissProgress();
                    prepareBroadcast();
                } else if (status.getResult() == 2) {
                    dismissProgress();
                } else if (status.getResult() == 0) {
                    showProgress();
                }
            }
        }
    };

    /**
     * Session task results. Share results for other boards and results of task 14 are handled
     * before the board filter, and every later branch applies only to this board.
     */
    private final Observer<SessionTaskExecutor.Task> mSessionTaskObs = new Observer<SessionTaskExecutor.Task>() {
        @Override
        public void onChanged(SessionTaskExecutor.Task status) {
            boolean isCurrentBoard = status.getBoardId() == mDrawing.getId();

            // The share request code lets share results for other boards through, and on success
            // prepareBroadcast continues sharing. Any other success ends the session here.
            if (status.getTask() == 3) {
                if (!isCurrentBoard && status.getRequestCode() != TASK_REQUEST_SHARE_BOARD) {
                    return;
                }
                if (status.getResult() == 1) {
                    dismissProgress();
                    if (status.getRequestCode() == TASK_REQUEST_SHARE_BOARD) {
                        prepareBroadcast();
                    } else {
                        // Ending order: flag the board newly finished, detach listeners, show the
                        // finished state, drop the tool, close options and keyboard, then exit.
                        mNewFinished = true;
                        detachSession();
                        setBoardStatus(BoardStatus.FINISHED);
                        mViewModel.setActiveTool(null);
                        mSwipeCollapsibleLayout.collapse();
                        KeyboardUtils.hideKeyboard(BoardActivity.this, mDecorView);
                        exitBoard();
                    }
                } else if (status.getResult() == 2) {
                    dismissProgress();
                    Integer errorMessage = status.getErrorMsgRes();
                    if (errorMessage != null) {
                        Snackbar.make(getWindow().getDecorView(), errorMessage, Snackbar.LENGTH_SHORT).show();
                    }
                } else if (status.getResult() == 0) {
                    showProgress();
                }
                return;
            } else if (status.getTask() == 14) {
                if (status.getResult() == 1) {
                    dismissProgress();
                } else if (status.getResult() == 2) {
                    dismissProgress();
                    Integer errorMessage = status.getErrorMsgRes();
                    if (errorMessage != null) {
                        Snackbar.make(getWindow().getDecorView(), errorMessage, Snackbar.LENGTH_SHORT).show();
                    }
                } else if (status.getResult() == 0) {
                    showProgress();
                }
                return;
            }

            // From here on only results for this board matter.
            if (!isCurrentBoard) return;

            // Opening or reconnecting: success reloads the board and runs refreshBoardState again,
            // which attaches the now-connected session; results 2 and 4 both leave the board.
            if (status.getTask() == 1 || status.getTask() == 5) {
                if (status.getResult() == 1) {
                    dismissProgress();
                    mDrawing = DrawingManager.getDrawing(mDrawingId);
                    refreshBoardState();
                } else if (status.getResult() == 2 || status.getResult() == 4) {
                    dismissProgress();
                    if (status.getErrorMsgRes() != null) {
                        Toast.makeText(BoardActivity.this, status.getErrorMsgRes(), Toast.LENGTH_SHORT).show();
                    }
                    exitBoard();
                } else if (status.getResult() == 0) {
                    showProgress();
                }
            } else if (status.getTask() == 15) {
                // Drives the small rotating sync indicator rather than the blocking progress;
                // every result other than in-progress hides it.
                if (status.getResult() == 1 ||
                        status.getResult() == 2 ||
                        status.getResult() == 4) {
                    hideSyncProgress();
                } else if (status.getResult() == 0) {
                    showSyncProgress();
                }
            } else if (status.getTask() == 16) {
                // Reloads the picker only if it exists; otherwise it loads its pages when first
                // created.
                if (status.getResult() == 1) {
                    if (mPagePickerOptionEnabled) {
                        mPagePickerFragment.reloadPages();
                        updatePageButtonsState();
                    }
                }
            } else if (status.getTask() == 17) {
                if (status.getResult() == 1) {
                    mDrawing = DrawingManager.getDrawing(mDrawingId);
                }
            } else if (status.getTask() == 11) {
                // A stopped session stays on screen with a warning when its data is 2, and exits
                // the board for any other value.
                if (status.getResult() == 1) {
                    if ((Integer) status.getData() == 2) {
                        WarningDialog.newInstance(R.string.message_session_stopped).show(getSupportFragmentManager(), WarningDialog.class.getSimpleName());
                        stopSessionConnection(false);
                    } else {
                        stopSessionConnection(true);
                    }
                }
            } else if (status.getTask() == 4) {
                // Session created: the board is reloaded, marked newly shared and attached, and
                // the participants panel opens; the final setBoardStatus returns early if
                // attachSession already set HOST.
                if (status.getResult() == 1) {
                    dismissProgress();
                    SessionManager manager = mSessionTaskExecutor.getSessionManager();
                    String sessionId = manager.getBoard().getServerId();
                    String pin = manager.getSessionCode();
                    LogUtils.log(String.format("Session created: session id = %s session code = %s",
                            sessionId, pin), BoardActivity.class);

                    mDrawing = DrawingManager.getDrawing(mDrawingId);
                    mNewShared = true;
                    attachSession();
                    openParticipants();
                    setBoardStatus(BoardStatus.HOST);
                } else if (status.getResult() == 2) {
                    Integer errorMessage = status.getErrorMsgRes();
                    if (errorMessage != null) {
                        Snackbar.make(findViewById(android.R.id.content),
                                errorMessage, Snackbar.LENGTH_SHORT).show();
                    }
                    dismissProgress();
                } else if (status.getResult() == 0) {
                    showProgress();
                }
            } else if (status.getTask() == 10) {
                // Chat option results: success applies the returned flag, failure toasts, and
                // in-progress puts the chat fragment in its pending state.
                if (status.getResult() == 1) {
                    setChatEnabled((Boolean) status.getData());
                } else if (status.getResult() == 2) {
                    Integer errorMessage = status.getErrorMsgRes();
                    if (errorMessage != null) {
                        Toast.makeText(BoardActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } else if (status.getResult() == 0) {
                    if (mChatFragment != null) {
                        mChatFragment.setChatState((byte) 3);
                    }
                }
            }
        }
    };

    /**
     * Precedence groups this as enabled || ((hasMessages || owner) && !external). An owner with
     * chat off and not external still sees chat; an external user with old messages and chat off
     * does not.
     */
    private void setChatEnabled(boolean enabled) {
        AccountPreferences preferences = AccountPreferences.Companion.current(this);
        boolean isExternal = preferences != null && preferences.isExternal().get(this);
        boolean chatVisible = enabled || (MessageManager.hasMessages(mDrawingId) ||
                mSessionTaskExecutor.isOwner()) && !isExternal;

        // On tablets the chat button is shown only while chat is enabled, and a visible but
        // disabled chat appears as a menu entry instead.
        if (mTablet) {
            mChatButton.setVisibility(chatVisible && enabled ? View.VISIBLE : View.GONE);
            mBoardMoreMenu.setChatVisible(chatVisible && !enabled);
        } else {
            mBoardMoreMenu.setChatVisible(chatVisible);
        }
        // A hidden chat is also closed and kept from reopening after recreation.
        if (!chatVisible) {
            mOpenChatWindow = false;
            if (isChatOpen()) {
                closeChat();
            }
        }
        mBoardMoreMenu.setChatEnabled(enabled);
        if (mChatFragment != null) {
            mChatFragment.setChatState(enabled ? (byte) 1 : (byte) 2);
        }
    }

    /**
     * Account sync results. After a successful sync, capabilities and dependent buttons are
     * refreshed, then the request code decides which action resumes or whether subscriptions open.
     */
    private Observer<AccountTaskExecutor.Task> mAccountTaskObs = new Observer<AccountTaskExecutor.Task>() {
        @Override
        public void onChanged(AccountTaskExecutor.Task status) {
            if (status.getTask() == 12) {
                if (status.getResult() == 1) {
                    dismissProgress();
                    reloadAccountPreferences();
                    resetCallState();
                    mImageOptions.updateImportPDFButtonVisibility();
                    resetScreenRecorderUIState();
                    mBoardMoreMenu.updateShareButtonState(mBoardStatus);
                    if (status.getRequestCode() == TASK_REQUEST_START_CALL) {
                        if (mCanStartCall) {
                            startCall();
                        } else {
                            SubscriptionsDialog.showSubscriptionScreen(BoardActivity.this, REQUEST_SUBSCRIPTION);
                        }
                    } else if (status.getRequestCode() == TASK_REQUEST_START_LOCAL_RECORDING) {
                        if (mCanStartScreenRecording) {
                            startScreenRecording();
                        } else {
                            SubscriptionsDialog.showSubscriptionScreen(BoardActivity.this, REQUEST_SUBSCRIPTION);
                        }
                    } else if (status.getRequestCode() == TASK_REQUEST_IMPORT_PDF) {
                        AccountPreferences preferences = AccountPreferences.Companion.current(BoardActivity.this);
                        if (preferences != null) {
                            if (preferences.getCanImportPDFUnlimited().get(BoardActivity.this)) {
                                checkAndStartPickPdf();
                            } else {
                                SubscriptionsDialog.showSubscriptionScreen(BoardActivity.this, REQUEST_SUBSCRIPTION);
                            }
                        }
                    }
                } else if (status.getResult() == 2) {
                    dismissProgress();
                    if (status.getErrorMsgRes() != null) {
                        Toast.makeText(BoardActivity.this, status.getErrorMsgRes(), Toast.LENGTH_SHORT).show();
                    }
                } else if (status.getResult() == 0) {
                    // The blocking progress shows only for call and recording syncs; import and
                    // plain syncs run without it.
                    if (status.getRequestCode() == TASK_REQUEST_START_CALL ||
                            status.getRequestCode() == TASK_REQUEST_START_LOCAL_RECORDING) {
                        showProgress();
                    }
                }
                return;
            } else if (status.getTask() == 13) {
                // Result of sending the verification email from onVerify.
                if (status.getResult() == 1) {
                    Toast.makeText(BoardActivity.this, R.string.msg_email_sent, Toast.LENGTH_SHORT).show();
                } else if (status.getResult() == 2) {
                    if (status.getErrorMsgRes() != null) {
                        Toast.makeText(BoardActivity.this, status.getErrorMsgRes(), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
        }
    };

    /**
     * Announces newcomers only when the list grows after a non-empty previous list, so the first
     * load does not announce everyone and a shrinking list announces nobody.
     */
    private Observer<List<ParticipantEntity>> mParticipantsObs = new Observer<List<ParticipantEntity>>() {
        @Override
        public void onChanged(@Nullable List<ParticipantEntity> participants) {
            if (participants == null || participants.isEmpty()) return;

            if (!mParticipants.isEmpty() && participants.size() > mParticipants.size()) {
                for (ParticipantEntity participant : participants) {
                    // The user's own entry is skipped so nobody gets a banner about themself.
                    if (mSessionTaskExecutor != null &&
                            TextUtils.equals(participant.getId(), mSessionTaskExecutor.getSessionManager().getParticipant().getId())) {
                        continue;
                    }
                    boolean contains = false;
                    for (ParticipantEntity entity : mParticipants) {
                        if (TextUtils.equals(participant.getId(), entity.getId())) {
                            contains = true;
                            break;
                        }
                    }

                    // Banners show only while the participants panel is closed, since an open
                    // panel already lists the newcomer.
                    if (!contains && !isParticipantsOpen()) {
                        showParticipantJoinMessage(participant);
                    }
                }
            }

            // The new list replaces the snapshot before counts and presence are refreshed, so the
            // next comparison uses it.
            mParticipants = participants;
            if (mChatFragment != null) {
                mChatFragment.reloadParticipantsCount(mParticipants.size());
            }
            if (mPresenceScreen != null) {
                mPresenceScreen.reloadList(mParticipants, mDrawing.getOwnerId());
            }
        }
    };

    private final DrawingFragment.Listener mDrawingListener = new DrawingFragment.Listener() {
        @Override
        public void onShowEditFormula(@Nullable String formulaInput, int color) {
            openEditFormula(formulaInput, color);
        }

        // Closes an open options panel and page picker and reports whether anything was closed.
        @Override
        public boolean onBeforeApply() {
            boolean result = false;
            if (mSwipeCollapsibleLayout.isExpanded()) {
                mSwipeCollapsibleLayout.collapse();
                result = true;
            }
            if (isPagePickerOpen()) {
                result = true;
                closePagePicker();
            }
            return result;
        }

        @Override
        public void onTextSizeChanged(int newTextSize) {
            if (mTextOptions != null) {
                mTextOptions.setLineSize(newTextSize);
            }
        }

        // On finished boards a cursor saved for the page is put back after actions reload; -1
        // means none was saved, so the fragment's own cursor stays.
        @Override
        public void onActionsReloaded() {
            if (mDrawing.isFinished()) {
                int pageNumber = mDrawingFragment.getCurrentPageNumber();
                int cursorPosition = pagesCursorPosition.get(pageNumber, -1);
                if (cursorPosition != -1) {
                    mDrawingFragment.setLastActionCursor(cursorPosition);
                }
            }
            updateUndoRedoState();
        }

        @Override
        public void onActionsUpdated() {
            updateUndoRedoState();
        }
    };
    /**
     * Free-line choices set the tool as both active and reset tool only when it changes, so
     * reselecting the same tool does nothing.
     */
    private final FreeLineOptionsScreen.Listener mFreeLineOptionsListener = new FreeLineOptionsScreen.Listener() {
        @Override
        public void onFreeLineSelected(@NotNull Tool tool) {
            if (mViewModel.getActiveTool() != tool) {
                mViewModel.setActiveTool(tool);
                mViewModel.setResetTool(tool);
            }
        }

        @Override
        public void onColorPicked(int color) {
            // The current action changes only while a free-line tool is active, but the preference
            // is stored either way. It goes to highlighter or marker settings according to the
            // tool selected on the options screen.
            if (mViewModel.getActiveTool() instanceof FreeLineTool) {
                mDrawingFragment.updateCurrantActionColor(color);
            }
            if (mFreeLineOptions.getSelectedTool() instanceof HighlighterTool) {
                GeneralPreferences.INSTANCE.getHIGHLIGHTER_COLOR().set(BoardActivity.this, color);
            } else {
                GeneralPreferences.INSTANCE.getMARKER_COLOR().set(BoardActivity.this, color);
            }
        }

        @Override
        public void onLineSizeChanged(int size) {
            if (mViewModel.getActiveTool() instanceof FreeLineTool) {
                mDrawingFragment.updateCurrantActionStrokeWidth(size);
            }
            if (mFreeLineOptions.getSelectedTool() instanceof HighlighterTool) {
                GeneralPreferences.INSTANCE.getHIGHLIGHTER_WIDTH().set(BoardActivity.this, size);
            } else {
                GeneralPreferences.INSTANCE.getMARKER_WIDTH().set(BoardActivity.this, size);
            }
        }
    };
    /**
     * Shape width and colour update the current action only while a shape tool is active, but are
     * always stored as preferences.
     */
    private final ShapeOptionsScreen.Listener mShapeOptionsListener = new ShapeOptionsScreen.Listener() {
        @Override
        public void onLineSizeChanged(int strokeWidth) {
            if (mViewModel.getActiveTool() instanceof ShapeTool) {
                mDrawingFragment.updateCurrantActionStrokeWidth(strokeWidth);
            }
            GeneralPreferences.INSTANCE.getSHAPE_WIDTH().set(BoardActivity.this, strokeWidth);
        }

        @Override
        public void onShapeSelected(@NotNull ShapeTool shape) {
            // Active and reset tools each get their own copy, so later edits to one do not change
            // the other or the options screen's instance.
            if (mViewModel.getActiveTool() != shape) {
                mViewModel.setActiveTool(shape.copy());
                mViewModel.setResetTool(shape.copy());
            }
        }

        @Override
        public void onColorPicked(int color) {
            if (mViewModel.getActiveTool() instanceof ShapeTool) {
                mDrawingFragment.updateCurrantActionColor(color);
            }
            GeneralPreferences.INSTANCE.getSHAPE_COLOR().set(BoardActivity.this, color);
        }

        @Override
        public void onApplyCheckChanged(boolean enabled) {
            mDrawingFragment.setShapeAutoApply(enabled);
            GeneralPreferences.INSTANCE.getSHAPE_AUTO_APPLY_ENABLED().set(BoardActivity.this, enabled);
        }

        // Filled shapes use FILL, others STROKE. The choice reaches the current action, the
        // toolbar's shape icons and the stored style ordinal.
        @Override
        public void onFillCheckChanged(boolean fillShape) {
            Paint.Style style = fillShape ? Paint.Style.FILL : Paint.Style.STROKE;
            mDrawingFragment.updateShapePaintStyle(style);
            mDrawingToolbar.changeShapesPaintStyle(style);
            GeneralPreferences.INSTANCE.getSHAPE_STROKE_STYLE_INDEX().set(BoardActivity.this, style.ordinal());
        }
    };
    /**
     * Text options follow the free-line pattern: act on the current action only while a text tool
     * is active, always store the preference.
     */
    private final TextOptionsScreen.Listener mTextOptionsListener = new TextOptionsScreen.Listener() {
        @Override
        public void onTextToolSelected(@NotNull TextTool tool) {
            if (mViewModel.getActiveTool() != tool) {
                mViewModel.setActiveTool(tool);
                mViewModel.setResetTool(tool);
            }
        }

        // The font index is the FONT_STYLE bit mask, stored as the text font preference.
        @Override
        public void onTextFontStyleSelected(int fontIndex) {
            mDrawingFragment.updateTextFontType(fontIndex);
            GeneralPreferences.INSTANCE.getTEXT_FONT().set(BoardActivity.this, fontIndex);
        }

        @Override
        public void onColorPicked(int color) {
            Tool tool = mViewModel.getActiveTool();
            if (tool instanceof TextTool) {
                mDrawingFragment.updateCurrantActionColor(color);
            }
            GeneralPreferences.INSTANCE.getTEXT_COLOR().set(BoardActivity.this, color);
        }

        @Override
        public void onLineSizeChanged(int size) {
            Tool tool = mViewModel.getActiveTool();
            if (tool instanceof TextTool) {
                mDrawingFragment.updateCurrantActionStrokeWidth(size);
            }
            GeneralPreferences.INSTANCE.getTEXT_SIZE().set(BoardActivity.this, size);
        }
    };
    /**
     * The eraser width goes to the current action without checking the active tool, and clear
     * empties the drawing.
     */
    private final EraseOptionsScreen.Listener mEraseOptionsListener = new EraseOptionsScreen.Listener() {
        @Override
        public void onLineSizeChanged(int size) {
            mDrawingFragment.updateCurrantActionStrokeWidth(size);
            GeneralPreferences.INSTANCE.getERASER_WIDTH().set(BoardActivity.this, size);
        }

        @Override
        public void onClearClick() {
            mDrawingFragment.clear();
        }
    };
    /**
     * Each pick closes the page picker and options panel, then needs storage permission; when it
     * is missing, onRequestPermissionsResult runs the same pick after it is granted.
     */
    private final ImageOptionsScreen.Listener mImageOptionsListener = new ImageOptionsScreen.Listener() {
        @Override
        public void onPickImageFromDocs() {
            LogUtils.log("onPickImageFromDocs click", BoardActivity.class);
            closePagePickerIfShown();
            mSwipeCollapsibleLayout.collapse();
            if (PermissionUtils.ensurePermission(BoardActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_PICK_IMAGE_FILES)) {
                pickImageFromFiles();
            }
        }

        @Override
        public void onPickPdf() {
            LogUtils.log("onPickPdf click", BoardActivity.class);
            closePagePickerIfShown();
            mSwipeCollapsibleLayout.collapse();
            if (PermissionUtils.ensurePermission(BoardActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_PICK_PDF)) {
                checkAndStartPickPdf();
            }
        }

        @Override
        public void onPickImage() {
            LogUtils.log("onPickImage click", BoardActivity.class);
            closePagePickerIfShown();
            mSwipeCollapsibleLayout.collapse();
            if (PermissionUtils.ensurePermission(BoardActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_REQUEST_PICK_IMAGE_GALLERY)) {
                pickImage();
            }
        }

        @Override
        public void onTakePhoto() {
            LogUtils.log("onTakePhoto click", BoardActivity.class);
            closePagePickerIfShown();
            mSwipeCollapsibleLayout.collapse();

            // The camera gets a FileProvider content uri for the shared temp file, and
            // onActivityResult reads the same file back.
            File tempFile = FileManager.Companion.getTempImageActionFile(BoardActivity.this);
            Uri uri = FileProvider.getUriForFile(BoardActivity.this, FILE_PROVIDER_AUTHORITY, tempFile);
            Intent cameraIntent = IntentUtils.createCameraIntent(BoardActivity.this, uri);
            if (IntentUtils.ensureApplication(BoardActivity.this, cameraIntent)) {
                startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                Toast.makeText(BoardActivity.this, R.string.warning_camera_app_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Toolbar clicks follow one pattern: tapping the active tool again toggles its options panel,
     * and tapping another tool activates it as both active and reset tool.
     */
    private final DrawingToolbar.Listener mDrawingToolClickListener = new DrawingToolbar.Listener() {
        @Override
        public void onSelectActionClick() {
            LogUtils.log("onSelectTool Clicked", BoardActivity.class);
            // Selection and pointer tools are singletons compared by identity; the keyboard is
            // hidden so text input ends.
            if (mViewModel.getActiveTool() != SelectTool.INSTANCE) {
                KeyboardUtils.hideKeyboard(BoardActivity.this, mDecorView);
                mSwipeCollapsibleLayout.collapse();
                mViewModel.setActiveTool(SelectTool.INSTANCE);
                mViewModel.setResetTool(SelectTool.INSTANCE);
            }
        }

        @Override
        public void onPointerClick() {
            LogUtils.log("onPointerTool Clicked", BoardActivity.class);
            if (mViewModel.getActiveTool() != PointerTool.INSTANCE) {
                KeyboardUtils.hideKeyboard(BoardActivity.this, mDecorView);
                mSwipeCollapsibleLayout.collapse();
                mViewModel.setActiveTool(PointerTool.INSTANCE);
                mViewModel.setResetTool(PointerTool.INSTANCE);
            }
        }

        @Override
        public void onFreeLineChooserClick() {
            LogUtils.log("onFreeLineChooser Click", BoardActivity.class);
            if (mViewModel.getActiveTool() instanceof FreeLineTool) {
                if (mSwipeCollapsibleLayout.isExpanded()) {
                    mSwipeCollapsibleLayout.collapse();
                } else {
                    switchToDrawingOption(DrawingOption.FREE);
                    mSwipeCollapsibleLayout.expand(mDrawingToolbar.getFreeLineButton());
                }
            } else {
                FreeLineTool lineTool = mDrawingToolbar.getSelectedFreeLineTool();
                KeyboardUtils.hideKeyboard(BoardActivity.this, mDecorView);
                mSwipeCollapsibleLayout.collapse();
                mViewModel.setActiveTool(lineTool);
                mViewModel.setResetTool(lineTool);
            }
        }

        @Override
        public void onShapeChooserClick() {
            LogUtils.log("onShapeChooser Click", BoardActivity.class);
            if (mViewModel.getActiveTool() instanceof ShapeTool) {
                if (mSwipeCollapsibleLayout.isExpanded()) {
                    mSwipeCollapsibleLayout.collapse();
                } else {
                    switchToDrawingOption(DrawingOption.SHAPE);
                    mSwipeCollapsibleLayout.expand(mDrawingToolbar.getShapeButton());
                }
            } else {
                // With a shape chosen on the toolbar, it is reset and copied into the active and
                // reset tools. With none chosen, the click toggles the shape options so one can be
                // picked.
                ShapeTool shapeTool = mDrawingToolbar.getSelectedShapeTool();
                if (shapeTool != null) {
                    KeyboardUtils.hideKeyboard(BoardActivity.this, mDecorView);
                    mSwipeCollapsibleLayout.collapse();
                    shapeTool.reset();
                    mViewModel.setActiveTool(shapeTool.copy());
                    mViewModel.setResetTool(shapeTool.copy());
                } else if (mShapeOptions.isVisible() && mSwipeCollapsibleLayout.isExpanded()) {
                    mSwipeCollapsibleLayout.collapse();
                } else {
                    // open shape options
                    switchToDrawingOption(DrawingOption.SHAPE);
                    mSwipeCollapsibleLayout.expand(mDrawingToolbar.getShapeButton());
                }
            }
        }

        @Override
        public void onEraserClick() {
            LogUtils.log("onEraserTool Click", BoardActivity.class);
            if (mViewModel.getActiveTool() == EraseTool.INSTANCE) {
                if (mSwipeCollapsibleLayout.isExpanded()) {
                    mSwipeCollapsibleLayout.collapse();
                } else {
                    // open eraser options
                    switchToDrawingOption(DrawingOption.ERASE);
                    mSwipeCollapsibleLayout.expand(mDrawingToolbar.getEraseButton());
                }
            } else {
                mSwipeCollapsibleLayout.collapse();
                KeyboardUtils.hideKeyboard(BoardActivity.this, mDecorView);
                mViewModel.setActiveTool(EraseTool.INSTANCE);
                mViewModel.setResetTool(EraseTool.INSTANCE);
            }
        }

        @Override
        public void onTextClick() {
            LogUtils.log("onTextTool Click", BoardActivity.class);
            if (mViewModel.getActiveTool() instanceof TextTool) {
                if (mSwipeCollapsibleLayout.isExpanded()) {
                    mSwipeCollapsibleLayout.collapse();
                } else {
                    // open text options
                    switchToDrawingOption(DrawingOption.TEXT);
                    mSwipeCollapsibleLayout.expand(mDrawingToolbar.getTextButton());
                }
            } else {
                mSwipeCollapsibleLayout.collapse();
                // Separate TextTool instances for active and reset, as with shapes.
                mViewModel.setActiveTool(new TextTool());
                mViewModel.setResetTool(new TextTool());
            }
        }

        @Override
        public void onFormulaClick() {
            // Activates a new formula tool only when another tool is active, and collapses open
            // options first.
            if (!(mViewModel.getActiveTool() instanceof FormulaTool)) {
                mSwipeCollapsibleLayout.collapse();
                mViewModel.setActiveTool(new FormulaTool(null, false));
                mViewModel.setResetTool(new FormulaTool(null, false));
            }
        }

        @Override
        public void onInsertImageClick() {
            LogUtils.log("onInsertImageClick", BoardActivity.class);
            // The insert button only toggles the image options panel; a tool is set only after an
            // image is picked.
            if (mImageOptions.isVisible() && mSwipeCollapsibleLayout.isExpanded()) {
                mSwipeCollapsibleLayout.collapse();
            } else {
                // open media options
                switchToDrawingOption(DrawingOption.IMAGE);
                mSwipeCollapsibleLayout.expand(mDrawingToolbar.getInsertImageButton());
            }
        }
    };
    /**
     * Forwards every active tool change from the view model to setActiveTool.
     */
    private Observer<Tool> mActiveToolObserver = tool -> setActiveTool(tool);
    /**
     * Toggles the presence screen on tablets and keeps the popup's checked state matching its
     * visibility.
     */
    private BoardMoreMenuPopup.Listener mBoardMoreMenuPopupListener = new BoardMoreMenuPopup.Listener() {
        @Override
        public void onOpenCloseParticipants() {
            LogUtils.log("on open close participants button click", BoardActivity.class);
            if (mPresenceScreen != null) {
                AnalyticsUtils.logEvent(mPresenceScreen.getVisible() ? "close_presence_screen" : "open_presence_screen");
                mPresenceScreen.setVisibility(!mPresenceScreen.getVisible());
                if (mBoardMoreMenu instanceof BoardMoreMenuPopup) {
                    ((BoardMoreMenuPopup) mBoardMoreMenu).setPresenceButtonChecked(mPresenceScreen.getVisible());
                }

            }
        }
    };
    private BoardMoreMenu.Listener mBoardMoreMenuListener = new BoardMoreMenu.Listener() {
        @Override
        public void onShareClick() {
            // During a session the share entry becomes stop-session and asks for confirmation;
            // otherwise it starts sharing.
            if (isSessionCreated()) {
                LogUtils.log("onStopSessionClick", BoardActivity.class);
                LeaveSessionDialog.newInstance()
                        .show(getSupportFragmentManager(), LeaveSessionDialog.class.getSimpleName());
            } else {
                LogUtils.log("onShareClick", BoardActivity.class);
                prepareBroadcast();
            }
        }

        @Override
        public void onRenameBoard() {
            LogUtils.log("onRenameBoard", BoardActivity.class);
            RenameItemDialog.Companion.newInstance(mDrawingId, mDrawing.getName(), RENAME_DIALOG_REQUEST_NONE)
                    .show(getSupportFragmentManager(), RenameItemDialog.class.getSimpleName());
        }

        // Toggles recording. Starting needs a signed-in user and the recording right; without the
        // right an account sync runs and mAccountTaskObs decides whether recording or
        // subscriptions follow.
        @Override
        public void onScreenRecord() {
            LogUtils.log("onScreenRecord", BoardActivity.class);
            if (isScreenRecordingStarted()) {
                stopScreenRecording(false);
            } else {
                if (!isSignedIn()) {
                    LogUtils.log("start screen recording failed. Isn't signed in", BoardActivity.class);
                    new AlertDialog.Builder(BoardActivity.this)
                            .setTitle(R.string.account_required_dialog_title)
                            .setMessage(R.string.account_required_dialog_msg)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return;
                }
                if (!mCanStartScreenRecording) {
                    mAccountTaskExecutor.syncAccountData(TASK_REQUEST_START_LOCAL_RECORDING, null);
                    return;
                }
                startScreenRecording();
            }
        }

        // Calls only work with an attached session; the same entry starts or ends them.
        @Override
        public void onVoiceCallClick() {
            LogUtils.log("onVoiceCallClick", BoardActivity.class);
            if (isSessionCreated()) {
                if (mSessionTaskExecutor.isInCall()) {
                    endCall();
                } else {
                    startCall();
                }
            }
        }

        @Override
        public void onUsersClick() {
            LogUtils.log("onUsersClick", BoardActivity.class);
            // Clears non-sticky banners, such as join notices, before showing the participants
            // they announce.
            mSessionNotificationHelper.removeNotStickyNotifications();
            openParticipants();
        }

        // Ignored until the chat panel has been built by enableChatOption.
        @Override
        public void onChatClick() {
            LogUtils.log("onChatClick", BoardActivity.class);
            if (!mChatOptionEnabled) {
                return;
            }
            if (isChatOpen()) {
                closeChat();
            } else {
                openChat();
            }
        }

        // Opens the grid dialog with the current background type; the choice returns through
        // onSelectGridType.
        @Override
        public void onChooseGridClick() {
            LogUtils.log("onChooseGridClick", BoardActivity.class);
            SelectGridModeDialog.newInstance(mDrawingFragment.getBackgroundType())
                    .show(getSupportFragmentManager(), "SelectGridModeDialog");
        }
    };
    /**
     * ACTION_HEADSET_PLUG reports 0 in its state extra when a headset is unplugged. That turns the
     * speakerphone on; any other value, including -1 for a missing extra, turns it off.
     */
    private BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                int state = intent.getIntExtra("state", -1);
                if (state != 0) {
                    am.setSpeakerphoneOn(false);
                } else {
                    am.setSpeakerphoneOn(true);
                }
            }
        }
    };

    /**
     * Bound from onStart on API 21 and up. A connection that completes after onStop is ignored,
     * leaving mRecorderService null so a stopped activity does not keep the listener.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ServiceConnection mRecorderServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.log("Recorder service connected", BoardActivity.class);
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                return;
            }
            // After connecting, the menu takes the service's current state, which shows a
            // recording started before this screen opened.
            mRecorderService = ((RecorderService.LocalBinder) service).getService();
            mRecorderService.setListener(mRecorderListener);
            setScreenRecorderUIState(mRecorderService.getState());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.log("Recorder service disconnected", BoardActivity.class);
            mRecorderService = null;
        }
    };
    /**
     * The floating controller exists only on API 24 and up, so its callbacks return early below
     * that.
     */
    private RecordingControllerScreen.Listener mRecordingControllerListener = new RecordingControllerScreen.Listener() {
        @Override
        public void onPlayOrPause() {
            if (Build.VERSION.SDK_INT < 24) {
                return;
            }

            if (mRecorderService != null) {
                // 4 is the paused state
                if (mRecorderService.getState() == 4) {
                    resumeScreenRecording();
                } else {
                    pauseScreenRecording();
                }
            }
        }

        @Override
        public void onStop() {
            stopScreenRecording(false);
        }
    };

    /**
     * Recorder service callbacks. A stopped recording offers an upload, and a failure shows a
     * reason-specific message before resetting the menu to the not-recording state.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private RecorderService.Listener mRecorderListener = new RecorderService.Listener() {
        @Override
        public void onRecordingStopped(long recordingId) {
            new AlertDialog.Builder(BoardActivity.this)
                    .setTitle(R.string.upload_recording_dialog_title)
                    .setMessage(R.string.upload_recording_dialog_message)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        AnalyticsUtils.logEvent("upload_recording_ok");
                        LogUtils.log("onUpload recording id = " + recordingId, BoardActivity.class);
                        UploadRecordingService.Companion.startUploading(BoardActivity.this, recordingId);
                    })
                    .setNegativeButton(R.string.not_now, null)
                    .show();
        }

        @Override
        public void onRecordingFailed(int reason) {
            // Reasons 2 and 1 get their own message; other reasons only reset the UI.
            switch (reason) {
                case 2:
                    new AlertDialog.Builder(BoardActivity.this)
                            .setMessage(R.string.error_mic_in_use)
                            .setPositiveButton(R.string.ok, null)
                            .create().show();
                    break;
                case 1:
                    Toast.makeText(BoardActivity.this, R.string.error_failed_to_start_recording, Toast.LENGTH_SHORT).show();
                    break;
            }
            setScreenRecorderUIState(1);
        }

        @Override
        public void onRecordingStateChanged(int state) {
            setScreenRecorderUIState(state);
        }
    };

    /**
     * Session events arrive while attached. Conference start prompts users not already in the
     * call; conference end leaves a call still joined, hides the prompt and recomputes the call
     * state.
     */
    private SessionManager.EventListener mEventListener = new SessionManager.EventListener() {
        @Override
        public void onConferenceStateChanged(boolean active) {
            if (active) {
                if (mSessionTaskExecutor.isInCall()) {
                    return;
                }
                setCallState(CallState.INCOMING_CALL);
                mIncomingCallPopup.expand();
            } else {
                if (mSessionTaskExecutor.isInCall()) {
                    mSessionTaskExecutor.leaveConference();
                }
                if (mIncomingCallPopup.isExpanded()) {
                    mIncomingCallPopup.collapse();
                }
                resetCallState();
            }
        }

        @Override
        public void onMuteStateChanged(boolean isMute) {
            setMuteButtonState(isMute);
        }

        @Override
        public void onChatStateChanged(boolean isEnabled) {
            setChatEnabled(isEnabled);
        }

        // Granting drawing rights restores the view model's reset tool; revoking them clears the
        // tool, closes options and hides the keyboard.
        @Override
        public void onDrawPermissionChanged(boolean canDraw) {
            if (canDraw) {
                setBoardStatus(BoardStatus.JOINED_CAN_DRAW);
                mViewModel.resetActiveTool();
            } else {
                setBoardStatus(BoardStatus.JOINED);
                mViewModel.setActiveTool(null);
                mSwipeCollapsibleLayout.collapse();
                KeyboardUtils.hideKeyboard(BoardActivity.this, mDecorView);
            }
        }

        @Override
        public void onCallStarted() {
            setCallState(CallState.CALL_STARTED);
            setMuteButtonState(mSessionTaskExecutor.isMuted());
        }

        @Override
        public void onCallStopped() {
            resetCallState();
        }

        // Tablets show at most one question dialog, checked by tag. Phones open QuestionActivity
        // and keep the user from being marked away during it.
        @Override
        public void onQuestionReceived(@NotNull Question question) {
            if (mTablet) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.findFragmentByTag(QuestionFragment.class.getSimpleName()) == null) {
                    QuestionFragment
                            .Companion
                            .newInstance(question)
                            .show(getSupportFragmentManager(), QuestionFragment.class.getSimpleName());
                }
            } else {
                mDoNotChangeStatus = true;
                startActivity(QuestionActivity.Companion.makeIntentToAnswerQuestion(
                        BoardActivity.this, mDrawing.getId(), question));
            }
        }
    };
    /**
     * Pointer dots from the session are applied on the UI thread, and only those from other users,
     * since the local user's dots are already drawn locally.
     */
    private SessionManager.TemporaryActionConsumer mTemporaryActionConsumer = new SessionManager.TemporaryActionConsumer() {
        @Override
        public void applyTemporaryAction(@NotNull Temporary action) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (action instanceof DrawingActionPointDot) {
                        DrawingAction pointDotAction = (DrawingAction) action;
                        pointDotAction.setDrawingId(mDrawingId);
                        // The board id is set on the dot before it is added.
                        if (!TextUtils.equals(pointDotAction.getCreatorId(), mViewModel.getUserId())) {
                            mDrawingFragment.addPointerDotAction((DrawingActionPointDot) action);
                        }
                    }
                }
            });
        }

        // Removal also runs on the UI thread and skips the local user's own dots, matching the add
        // path.
        @Override
        public void removeTemporaryAction(@NotNull Temporary action) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (action instanceof DrawingActionPointDot) {
                        if (!TextUtils.equals(((DrawingActionPointDot) action).getCreatorId(), mViewModel.getUserId())) {
                            mDrawingFragment.removePointerDotAction((DrawingActionPointDot) action);
                        }
                    }
                }
            });
        }
    };
    /**
     * While chat is closed, messages from others become banners. The unread count goes up for each
     * message whether chat is open or not.
     */
    private SessionManager.MessageNotificationConsumer mMessageNotificationConsumer = new SessionManager.MessageNotificationConsumer() {
        @Override
        public void showNotification(@NotNull MessageDto data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isChatOpen()) {
                        String currentId = mSessionTaskExecutor.getSessionManager().getParticipant().getId();
                        if (!TextUtils.equals(data.getSenderId(), currentId)) {
                            NotificationData notificationData = new NotificationData();
                            notificationData.setMessage(data.getText());
                            notificationData.setParticipantId(data.getSenderId());
                            mSessionNotificationHelper.addNotification(notificationData);
                        }

                        mUnreadMessagesCount++;
                    } else {
                        mUnreadMessagesCount++;
                    }
                }
            });
        }
    };
    /**
     * A task 2 result of 2 from LocalPostManager hides the formula tool, the same outcome onCreate
     * applies when the script service already reports state 2.
     */
    private final Observer<LocalPostManager.Task> localObserver = new Observer<LocalPostManager.Task>() {
        @Override
        public void onChanged(LocalPostManager.Task task) {
            if (task.getTask() == 2 && task.getResult() == 2) {
                setFormulaSupported(false);
            }
        }
    };
}
