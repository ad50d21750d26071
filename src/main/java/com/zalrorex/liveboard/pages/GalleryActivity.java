/*
 * Runs the main gallery screen, a grid that shows one of three sources: local drawings and their
 * folders, screen recordings and their folders, or cloud folders with their uploaded drawings.
 * Which source is shown depends on the checked navigation-drawer item, and together with mFolderId
 * and mCloudDrawingsShown it decides what updateGallery, back presses and the toolbar navigation
 * icon do. GalleryAdapter item menus and many dialog listeners call back into handlers here; these
 * change the database tables and files, then refresh the adapter. Session work goes through
 * BroadcastService. Its binder is attached in onStart and released in onStop, and its local
 * broadcasts return through mMessageReceiver.
 */
package com.zalrorex.liveboard.pages;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.adapter.GalleryAdapter;
import com.zalrorex.liveboard.data.CloudFolder;
import com.zalrorex.liveboard.data.Drawing;
import com.zalrorex.liveboard.data.DrawingData;
import com.zalrorex.liveboard.data.Folder;
import com.zalrorex.liveboard.data.GalleryItem;
import com.zalrorex.liveboard.data.Page;
import com.zalrorex.liveboard.data.ScreenRecording;
import com.zalrorex.liveboard.db.ActionTable;
import com.zalrorex.liveboard.db.DatabaseContentProvider;
import com.zalrorex.liveboard.db.DatabaseOpenHelper;
import com.zalrorex.liveboard.db.DrawingTable;
import com.zalrorex.liveboard.db.FolderTable;
import com.zalrorex.liveboard.db.PageTable;
import com.zalrorex.liveboard.db.ParticipantTable;
import com.zalrorex.liveboard.db.RecordingFolderTable;
import com.zalrorex.liveboard.db.RecordingTable;
import com.zalrorex.liveboard.drawing.DrawingView;
import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.BroadcastNetworkTypeHelper;
import com.zalrorex.liveboard.network.BroadcastService;
import com.zalrorex.liveboard.network.data.ArmboardUserData;
import com.zalrorex.liveboard.network.data.FirebaseActionData;
import com.zalrorex.liveboard.network.data.FirebaseCloudDrawing;
import com.zalrorex.liveboard.network.data.FirebaseCloudDrawingMeta;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.network.firebase.FirebaseCloudUtility;
import com.zalrorex.liveboard.network.firebase.FirebaseDatabaseUtility;
import com.zalrorex.liveboard.network.wifi.DiscoveryListener;
import com.zalrorex.liveboard.network.wifi.DiscoveryManager;
import com.zalrorex.liveboard.network.wifi.EndpointData;
import com.zalrorex.liveboard.statistics.StatisticsService;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.AnimationHelper;
import com.zalrorex.liveboard.util.ApiUtils;
import com.zalrorex.liveboard.util.ApplicationUpdater;
import com.zalrorex.liveboard.util.DisplayMetricUtils;
import com.zalrorex.liveboard.util.FileUtility;
import com.zalrorex.liveboard.util.NetworkUtil;
import com.zalrorex.liveboard.util.PermissionUtils;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.util.SerializationHelper;
import com.zalrorex.liveboard.util.UiUtils;
import com.zalrorex.liveboard.util.UpdateDataService;
import com.zalrorex.liveboard.widget.PaddingItemDecoration;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class GalleryActivity extends BroadcastActivity implements GalleryAdapter.OnItemMenuClickListener,
        NavigationView.OnNavigationItemSelectedListener, RenameGalleryItemDialog.Listener,
        EditDrawingDialog.Listener, CreateFolderDialog.Listener, DeleteFolderDialog.Listener,
        DeleteRecordingDialog.Listener, ExportDrawingDialog.Listener, Toolbar.OnMenuItemClickListener,
        EndpointListDialog.OnEndpointListener, DisableHotspotDialog.DisableHotspotListener,
        JoinDialog.Listener, SessionPassCodeDialog.Listener, GalleryAdapter.OnNotifyListener,
        DeleteCloudDrawingDialog.Listener {

    /**
     * Fixed folder id, -1, under which onCloudDownload files every downloaded drawing. That method
     * creates the folder, with parent 0 (the root used throughout this class), the first time it
     * finds the folder missing.
     */
    public static final int FOLDER_ID_DOWNLOADS = -1;

    /**
     * Values stored in Preferences.SORT_TYPE. The local grid refresh and both cloud comparators
     * switch on them, and the comparators throw IllegalArgumentException for any other string.
     * SORTED_BY_OLDEST is the default wherever the preference is read unset.
     */
    public static final String SORTED_BY_NAME = "sortedByName";
    public static final String SORTED_BY_NEWEST = "sortedByNewest";
    public static final String SORTED_BY_OLDEST = "sortedByOldest";

    /**
     * Bundle keys. onSaveInstanceState writes the drawing id, folder id and service state.
     * KEY_CURRENT_FILE_NAME is only read in onCreate, as a fallback source of the drawing id when
     * the saved id is 0.
     */
    private static final String KEY_CURRENT_FILE_NAME = "selectedFileName";
    private static final String KEY_ACTIVE_SERVICE_STATE = "activeServiceState";
    private static final String KEY_CURRENT_DRAWING_ID = "currentDrawingId";
    private static final String KEY_CURRENT_FOLDER_ID = "currentFolderId";

    /**
     * Request codes handed to PermissionUtils.ensurePermission and matched again in
     * onRequestPermissionsResult to resume a local join or an export.
     */
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;
    private static final int PERMISSION_REQUEST_EXPORT = 1;

    private RecyclerView mRecyclerView;
    private Toolbar mGalleryToolbar;
    private NavigationView mNavigationView;
    private GalleryAdapter mGalleryAdapter;
    private DrawerLayout mDrawerLayout;
    private ImageView mProfileHeader;
    private TextView mUserName;
    private TextView mUserEmail;
    private FloatingActionButton mButtonNewDrawing;
    private FloatingActionButton mButtonJoin;
    private FloatingActionButton mButtonNewFolder;
    private View mFabOverlay;
    private View mLabelNewDrawingButton;
    private View mLabelJoinButton;
    private View mLabelNewFolderButton;

    /**
     * Id of the folder on screen, where 0 means the root. In gallery mode it refers to FolderTable
     * and in recordings mode to RecordingFolderTable, so its meaning depends on which navigation
     * item is checked. The switch methods reset it to 0.
     */
    private int mFolderId;

    private TextView mEmptyGalleryHint;

    /**
     * SystemClock.elapsedRealtime value of the last click that isDoubleClicked accepted. It starts
     * at 0, so the first click after boot plus one second is accepted.
     */
    private long mLastClickTime = 0;

    /**
     * Set by startUpdatingService once the data migration service and its progress dialog have
     * been started.
     */
    private boolean mUpdateInProgress;

    /**
     * Both stay null until the matching ServiceConnection fires after bindService in onStart.
     * Statistics calls check mStatisticsService for null before use.
     */
    private BroadcastService mBroadcastService;
    private StatisticsService mStatisticsService;

    /**
     * Undo snackbar of the latest soft-deleted drawing. Its onDismissed callback clears it.
     * switchToParentFolder dismisses it early, which commits the pending deletion before the
     * folder changes.
     */
    private Snackbar mDeleteDrawingSnackbar;

    /**
     * Filled by updateCloud with one CloudFolder per user who has uploads. updateCloud only
     * appends, so refreshes clear the list first. switchToGallery and switchToRecordings also
     * empty it.
     */
    private List<CloudFolder> mCloudFolders = new ArrayList<>();
    /**
     * Uploads of the opened cloud folder. Sort changes reorder this list, and cloud deletions
     * remove from it by adapter index, so it has to match the order shown in the grid.
     */
    private List<FirebaseCloudDrawingMeta> mCloudDrawingMetas;
    /**
     * True while a cloud folder's drawings are on screen instead of the folder list. Back presses
     * and the navigation icon use it to return to the folders.
     */
    private boolean mCloudDrawingsShown;

    /**
     * Deleted when a result with request code 20 arrives in onActivityResult.
     */
    private File mSharedFile;

    /**
     * Drawing whose export waits on the storage permission prompt. onRequestPermissionsResult
     * reads its id and then sets the field back to null.
     */
    private Drawing mPermissionRequestDrawing;

    /**
     * Local discovery state. join stores mDrawingId and mParticipantName before startDiscovery,
     * and connectToEndpoint sends them once the user picks an endpoint.
     */
    private DiscoveryManager mDiscoveryManager;
    private LocalDiscoveryListener mLocalDiscoveryListener;
    private String mParticipantName;
    private int mDrawingId;

    /**
     * Keeps the bound BroadcastService and refreshes the per-item session badges as soon as the
     * binder arrives. The updateBroadcastViews call in onCreate ran with a null service and could
     * only show no session.
     */
    private ServiceConnection mBroadcastServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBroadcastService = ((BroadcastService.LocalBinder) service).getService();
            updateBroadcastViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private ServiceConnection mStatisticsServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mStatisticsService = ((StatisticsService.LocalBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Registered in onStart for three local broadcast actions. A drawing-saved broadcast redraws a
     * single cell. Every other broadcast is read through its "message" extra: most outcomes close
     * the progress dialog and show a toast, and subscriber or publisher completion opens
     * BoardActivity (the subscriber side first inserts the drawing row).
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("actionDrawingSaved".equals(action)) {
                // The adapter position is looked up when the broadcast arrives. The Runnable
                // reuses that index one second later to redraw the cell, and a missing extra gives
                // drawing id 0.
                final int drawingId = intent.getIntExtra("savedDrawingId", 0);
                final int index = mGalleryAdapter.getPosition(drawingId);
                mRecyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mGalleryAdapter.notifyItemChanged(index);
                    }
                }, 1000);
            } else {
                String message = intent.getStringExtra("message");
                // A "stopped" message ends statistics tracking here and then goes on through the
                // chain below. For subscriber or publisher actions it reaches their final else,
                // which closes the progress dialog and refreshes the badges.
                if ("stopped".equals(message)) {
                    if (mStatisticsService != null) mStatisticsService.logStopTrackingGroupSession();
                }
                // Message values are tested before the action name, so timeout, failure and
                // connection errors are handled the same way whichever side, subscriber or
                // publisher, sent them.
                if ("timeout".equals(message)) {
                    if (mStatisticsService != null) mStatisticsService.logStopTrackingGroupSession();

                    AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
                    builder.setTitle(R.string.message_broadcasting_stopped);
                    builder.setPositiveButton(R.string.dialog_button_ok, null);
                    builder.show();

                    dismissProgressDialog();
                    updateBroadcastViews();
                } else if ("failed".equals(message)) {
                    dismissProgressDialog();
                    Toast.makeText(context, R.string.error_join_broadcasting, Toast.LENGTH_SHORT).show();
                } else if ("noPublisherFound".equals(message)) {
                    dismissProgressDialog();
                    Toast.makeText(GalleryActivity.this, R.string.message_no_publisher_found, Toast.LENGTH_SHORT).show();
                } else if ("googleApiConnectionFailed".equals(message)) {
                    dismissProgressDialog();
                    // The ConnectionResult travels as a Parcelable under "data". With no result
                    // the progress dialog is still closed, but nothing else is shown.
                    ConnectionResult connectionResult = intent.getParcelableExtra("data");
                    if (connectionResult != null) {
                        handleGoogleApiConnectionFailure(connectionResult, mBroadcastService);
                    }
                } else if ("wifiDirectDisabled".equals(message)) {
                    dismissProgressDialog();
                    Toast.makeText(context, R.string.wifi_direct_disabled, Toast.LENGTH_SHORT).show();
                } else if ("wifiConnectedOtherNetwork".equals(message)) {
                    dismissProgressDialog();
                    Toast.makeText(context, R.string.wifi_connected_other_network, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals("individualSessionStarted", message)
                        && !mBroadcastService.isOwner()) {
                    AnalyticsUtils.logEvent("Individual mode enabled");

                    Drawing drawing = DrawingTable.getDrawing(
                            GalleryActivity.this, mBroadcastService.getDrawingId());
                    drawing.setFilteringEnabled(true);
                    DrawingTable.update(GalleryActivity.this, drawing.getId(), drawing);

                    if (mNavigationView.getMenu().findItem(R.id.action_gallery).isChecked()) {
                        mGalleryAdapter.updateItems(mFolderId);
                    }
                } else if (TextUtils.equals("individualSessionStopped", message)) {
                    // The drawing id comes from the "data" extra. When it is 0 the service's
                    // current drawing is used instead, and if that is also 0 nothing is saved.
                    int drawingId = intent.getIntExtra("data", 0);
                    if (drawingId == 0) drawingId = mBroadcastService.getDrawingId();
                    if (drawingId != 0) {
                        Drawing drawing = DrawingTable.getDrawing(GalleryActivity.this, drawingId);
                        drawing.setFilteringEnabled(false);
                        DrawingTable.update(GalleryActivity.this, drawing.getId(), drawing);

                        int pageNumber = PageTable.getActivePageNumber(GalleryActivity.this, drawingId);

                        // The user counts as owner when the owner id stored with the drawing's
                        // participants equals this device's USER_ID. With no owner id, or no
                        // USER_ID, both are null, TextUtils.equals returns true and the user
                        // counts as owner.
                        String ownerId = ParticipantTable.getOwnerId(GalleryActivity.this, drawingId);
                        boolean isOwner = TextUtils.equals(ownerId, Preferences.USER_ID.get(GalleryActivity.this, null));

                        // A copy is saved when the service is gone, has no session, or is on a
                        // different drawing, so the stopped session no longer matches what the
                        // service holds. Example: service on drawing 7 and a stop message for
                        // drawing 5 gives saveCopy true.
                        boolean saveCopy = mBroadcastService == null
                                || !mBroadcastService.isSessionCreated()
                                || mBroadcastService.getDrawingId() != drawing.getId();

                        saveIndividualSessionDrawing(drawing, pageNumber, isOwner, saveCopy);
                    }
                } else if ("subscriberAction".equals(action)) {
                    if ("older_api_version".equals(message)) {
                        showApiVersionMessageDialog(R.string.update_older_api_message, null);
                    } else if ("newer_api_version".equals(message)) {
                        new AlertDialog.Builder(GalleryActivity.this)
                                .setTitle(R.string.update_app_dialog_title)
                                .setMessage(R.string.update_newer_api_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if ("done".equals(message)) {
                        // Join statistics are only logged for sessions that do not use a Wi-Fi
                        // connection. Only mStatisticsService is null-checked, because
                        // mBroadcastService is read throughout this branch anyway.
                        if (mStatisticsService != null && !mBroadcastService.isUsingWifiConnection()) {
                            mStatisticsService.logJoinGroupSession(mBroadcastService.getSessionCode());
                        }

                        dismissProgressDialog();

                        // The subscriber's drawing row is created only now, once the service
                        // reports done. It uses the id reserved in join, and the serialized
                        // display metrics from the "data" extra replace the local ones
                        // createDrawing set.
                        Drawing drawing = createDrawing(GalleryActivity.this,
                                mBroadcastService.getDrawingId(), mFolderId);

                        String serializedDisplayMetrics = intent.getStringExtra("data");
                        drawing.setSerializedDisplayMetrics(serializedDisplayMetrics);

                        DrawingTable.insert(GalleryActivity.this, drawing);
                        startBoardActivity(mBroadcastService.getDrawingId(), BoardActivity.BoardStatus.SUBSCRIBER, null);
                    } else if ("connecting".equals(message)){
                        showProgressDialog();
                    } else if ("enterPassCode".equals(message)) {
                        dismissProgressDialog();
                        int passCode = intent.getIntExtra("data", 0);
                        // The pass code from the "data" extra goes to the dialog. Its listener
                        // callbacks, onRequestInitialData and onCancelPassCode, report the user's
                        // choice back to the service.
                        SessionPassCodeDialog.newInstance(passCode).show(getSupportFragmentManager(),
                                SessionPassCodeDialog.class.getSimpleName());
                    } else {
                        dismissProgressDialog();
                        updateBroadcastViews();
                    }
                } else if ("publisherAction".equals(action)) {
                    if ("done".equals(message)) {
                        dismissProgressDialog();
                        startBoardActivity(mBroadcastService.getDrawingId(), BoardActivity.BoardStatus.PUBLISHER, null);

                        String sessionCode = mBroadcastService.getSessionCode();
                        // A session code of "0" is not shown in the toast. Any other code is
                        // formatted into the session code message.
                        if (!TextUtils.equals(sessionCode, "0")) {
                            Toast.makeText(GalleryActivity.this, String.format(getString(
                                    R.string.session_code_toast_text), sessionCode), Toast.LENGTH_LONG).show();
                        }

                        if (mStatisticsService != null && !mBroadcastService.isUsingWifiConnection()) {
                            mStatisticsService.logCreateGroupSession(mBroadcastService.getSessionCode());
                        }
                    } else if("connecting".equals(message)) {
                        showProgressDialog();
                    } else {
                        dismissProgressDialog();
                        updateBroadcastViews();
                    }
                }
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which parseIntent reads. Intents
        // without a data Uri change nothing else.
        setIntent(intent);
        if (getIntent().getData() != null) {
            parseIntent();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Same count as the initial setup in onCreate: 2 columns on phones, 3 on tablets, one more
        // in landscape. Example: a tablet turned to landscape gets 3 incremented to 4 columns.
        int columns = getResources().getBoolean(R.bool.isTablet) ? 3 : 2;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(columns);
        } else {
            ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(++columns);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView. bindView must run before setListeners
        // and the rest of onCreate, because they all use the view fields it fills.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);
        bindView();
        setListeners();

        // After recreation the FragmentManager may still hold the endpoint list dialog under its
        // class-name tag. Reusing that instance keeps discovery results going to the dialog on
        // screen rather than to a new, unattached one.
        Fragment listDialog = getSupportFragmentManager().findFragmentByTag(EndpointListDialog.class.getSimpleName());
        if (listDialog == null) listDialog = new EndpointListDialog();
        mLocalDiscoveryListener = new LocalDiscoveryListener((EndpointListDialog) listDialog);
        mDiscoveryManager = DiscoveryManager.getInstance(this);

        // The navigation icon stays a DrawerArrowDrawable in every mode. Other methods cast it
        // back and use AnimationHelper to move it between the drawer icon and the back arrow as
        // folders are entered and left.
        DrawerArrowDrawable drawable = new DrawerArrowDrawable(this);
        drawable.setColor(Color.WHITE);
        mGalleryToolbar.setNavigationIcon(drawable);

        mGalleryToolbar.inflateMenu(R.menu.gallery);
        mGalleryToolbar.setTitle(R.string.gallery_title);
        // The stored sort type checks one of the toolbar sort items. A missing or unknown value
        // selects the oldest-first item.
        String sortType = Preferences.SORT_TYPE.get(this, SORTED_BY_OLDEST);
        switch (sortType) {
            case SORTED_BY_NAME:
                mGalleryToolbar.getMenu().findItem(R.id.action_sort_by_name).setChecked(true);
                break;
            case SORTED_BY_NEWEST:
                mGalleryToolbar.getMenu().findItem(R.id.action_sort_by_newest).setChecked(true);
                break;
            case SORTED_BY_OLDEST:
            default:
                mGalleryToolbar.getMenu().findItem(R.id.action_sort_by_oldest).setChecked(true);
                break;
        }

        // Grid click handler. A cloud folder opens its uploads, sorted by the saved order. A local
        // or recording folder becomes mFolderId. Other items open only when no selection mode is
        // active: recordings open in an external video player through a FileProvider Uri, and
        // drawings open in BoardActivity.
        mGalleryAdapter = new GalleryAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = mRecyclerView.getLayoutManager().getPosition(view);
                GalleryItem item = mGalleryAdapter.getItem(position);
                if (item.isCloudFolder()) {
                    CloudFolder cloudFolder = (CloudFolder) item.getObject();
                    // The folder's metas are kept in mCloudDrawingMetas so that later sort changes
                    // and cloud deletions work on the list now shown.
                    mCloudDrawingMetas = cloudFolder.getCloudDrawingMetas();
                    sortCloudDrawingsMeta(mCloudDrawingMetas, Preferences.SORT_TYPE.get(
                            GalleryActivity.this, SORTED_BY_OLDEST));

                    List<GalleryItem> items = convertToGalleryItems(mCloudDrawingMetas.toArray());
                    mCloudDrawingsShown = true;

                    DrawerArrowDrawable drawerArrow = (DrawerArrowDrawable)
                            mGalleryToolbar.getNavigationIcon();
                    AnimationHelper.animateDrawerIcon(drawerArrow, true);

                    mGalleryAdapter.updateItems(items);
                    // Refresh is hidden inside a cloud folder. switchToCloudFolders shows it again
                    // when the user goes back to the folder list.
                    mGalleryToolbar.getMenu().findItem(R.id.action_refresh_cloud).setVisible(false);
                } else if (item.isFolder()) {
                    Folder folder = (Folder) item.getObject();
                    // The arrow animation only runs when entering from the root, parent 0. A
                    // folder nested deeper is opened from a screen that already shows the arrow.
                    if (folder.getParentId() == 0) {
                        DrawerArrowDrawable drawerArrow = (DrawerArrowDrawable)
                                mGalleryToolbar.getNavigationIcon();
                        AnimationHelper.animateDrawerIcon(drawerArrow, true);
                    }

                    mFolderId = folder.getId();
                    mGalleryToolbar.setTitle(folder.getName());

                    updateGallery();
                    // In move mode the paste action depends on whether the new folder differs from
                    // the selected item's folder, so it is re-evaluated after every folder change.
                    updatePasteButtonIfNeeded();
                } else if (mGalleryAdapter.getItemSelectedMode() == null) {
                    if (item.isScreenRecording()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Read permission is granted so the receiving player can open the
                        // FileProvider Uri. The activity only starts when some installed app
                        // resolves the video intent.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        File videoFile = new File(FileUtility.getInstance().getRootDir(
                                FileUtility.FilePathType.VIDEOS), ((ScreenRecording) item.getObject()).getVideoFileName());
                        Uri uri = FileProvider.getUriForFile(GalleryActivity.this,
                                "com.zalrorex.liveboard.fileProvider", videoFile);

                        intent.setDataAndType(uri, "video/*");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } else {
                        Drawing drawing = (Drawing) item.getObject();
                        AnalyticsUtils.logEvent("Open drawing");
                        if (mStatisticsService != null) mStatisticsService.logModifiedDrawing();
                        startBoardActivity(drawing.getId());
                    }
                }
            }
        }, this, this);

        // Initial span count: 2 columns on phones, 3 on tablets, plus one in landscape.
        // onConfigurationChanged keeps the same rule on rotation.
        int columns = getResources().getBoolean(R.bool.isTablet) ? 3 : 2;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns++;
        }

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, columns);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mGalleryAdapter);
        mRecyclerView.getItemAnimator().setRemoveDuration(100);

        // 4 dp of item spacing converted to pixels for the current density, for example 8 px at
        // density 2.0.
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, getResources().getDisplayMetrics());
        mRecyclerView.addItemDecoration(new PaddingItemDecoration(paddingPx));

        // A profile picture saved as PROFILE/profile.png is used if it exists. Passing null makes
        // loadProfileImage fall back to the bundled default image.
        File imageFile = new File(FileUtility.getInstance().getRootDir(
                FileUtility.FilePathType.PROFILE), "profile.png");
        loadProfileImage(imageFile.exists() ? Uri.fromFile(imageFile) : null);

        mUserName.setText(Preferences.getUserFullName(this, ""));
        mUserEmail.setText(Preferences.USER_EMAIL.get(this, ""));

        updateUserDataInFirebaseIfNeeded();

        mNavigationView.getMenu().findItem(R.id.action_gallery).setChecked(true);
        // The cloud entry starts hidden, like the import entry below. updateCloud and several
        // branches still read this item's checked state, and that state, not its visibility, marks
        // cloud mode.
        mNavigationView.getMenu().findItem(R.id.action_cloud).setVisible(false);

        if (isSignedInWithGoogle()) {
            mNavigationView.getMenu().findItem(R.id.action_google_sign_in)
                    .setTitle(R.string.action_google_sign_out);
        }

        String devId = Preferences.USER_ID.get(this, null);

        // Before Lollipop both the recordings and gallery entries are hidden, while the gallery
        // item stays checked, so the local gallery remains the active list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mNavigationView.getMenu().findItem(R.id.action_recordings).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.action_gallery).setVisible(false);
        }

        mNavigationView.getMenu().findItem(R.id.action_import_drawing).setVisible(false);

        if (!ApplicationUpdater.isEnabled()) {
            mNavigationView.getMenu().findItem(R.id.action_update_app).setVisible(false);
        }

        // First creation only. It opens the database, clears the messages table, requests the API
        // config when online, then handles the What's New dialog, user-id migration, first-launch
        // flags and statistics. A restored instance skips all of this and restores the badges and
        // folder from the bundle instead.
        if (savedInstanceState == null) {
            // getReadableDatabase creates or upgrades the database through the helper before the
            // content provider delete below touches the messages table.
            new DatabaseOpenHelper(this).getReadableDatabase();
            getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_MESSAGES, null, null);

            if (!NetworkUtil.getConnectivityStatus(GalleryActivity.this)
                    .equals(NetworkUtil.NetworkType.NOT_CONNECTED)) {
                ApiUtils.requestApiConfig(null);
            }

            // When a migration has been flagged, the remaining first-creation steps of this block
            // are skipped.
            if (mUpdateInProgress) return;

            // The stored VERSION_CODE is compared with 64 and then 61. A returning user coming
            // from below 64 sees What's New, and one from below 61 also gets the user id
            // migration. On a first launch FIRST_LAUNCH is still true, so both are skipped.
            if (!Preferences.FIRST_LAUNCH.get(this, true)
                    && Preferences.VERSION_CODE.get(this, 0) < 64) {
                WhatsNewDialog.newInstance().show(getSupportFragmentManager(),
                        WhatsNewDialog.class.getSimpleName());
            }

            if (!Preferences.FIRST_LAUNCH.get(this, true)
                    && Preferences.VERSION_CODE.get(this, 0) < 61) {
                // A Google-signed user's cloud id becomes USER_ID and the cloud id preference is
                // removed. Otherwise a user with a name but no id receives a random UUID.
                if (isSignedInWithGoogle()) {
                    Preferences.USER_ID.set(this, Preferences.USER_CLOUD_ID.get(this, null));
                    Preferences.USER_CLOUD_ID.remove(this);
                } else if (Preferences.getUserFullName(this, null) != null
                        && Preferences.USER_ID.get(this, null) == null) {
                    Preferences.USER_ID.set(this, UUID.randomUUID().toString());
                }
            }

            // A first launch records version 64 directly, so no migration runs. Later launches
            // call startUpdatingService, which only migrates while the stored version is below 64.
            if (Preferences.FIRST_LAUNCH.get(this, true)) {
                Preferences.FIRST_LAUNCH.set(this, false);
                Preferences.VERSION_CODE.set(this, 64);
            } else startUpdatingService();

            if (StatisticsService.shouldTrack()) {
                Intent intent = new Intent(this, StatisticsService.class);
                startService(intent);
            }
        } else {
            // On restore the badge state comes from the bundle. A saved drawing id of 0 falls back
            // to the number FileUtility parses from the saved file name, if there is one.
            int currentDrawingId = savedInstanceState.getInt(KEY_CURRENT_DRAWING_ID);

            if (currentDrawingId == 0) {
                String selectedFileName = savedInstanceState.getString(KEY_CURRENT_FILE_NAME);
                if (!TextUtils.isEmpty(selectedFileName)) {
                    currentDrawingId = FileUtility.getInstance()
                            .getIdentifierNumber(selectedFileName);
                }
            }

            GalleryAdapter.ActiveService state = (GalleryAdapter.ActiveService)
                    savedInstanceState.getSerializable(KEY_ACTIVE_SERVICE_STATE);
            mGalleryAdapter.setServiceState(state, currentDrawingId);

            mFolderId = savedInstanceState.getInt(KEY_CURRENT_FOLDER_ID);
            // A restored non-root folder shows the back arrow at once, by setting the drawable's
            // progress to 1 without animation.
            if (mFolderId != 0) drawable.setProgress(1);
        }

        updateGallery();

        updateBroadcastViews();

        // LAST_UPDATE_CHECK, 0 when no check has been made, feeds ApplicationUpdater.shouldCheck.
        // The new time is saved only when a check actually starts, that is, when online.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Preferences.LAST_UPDATE_CHECK.get(this, 0L));
        if (ApplicationUpdater.shouldCheck(calendar) &&
                NetworkUtil.getConnectivityStatus(this)
                        != NetworkUtil.NetworkType.NOT_CONNECTED) {
            ApplicationUpdater.check(this, false);
            Preferences.LAST_UPDATE_CHECK.set(this, System.currentTimeMillis());
        }

        // Sign-in updates the drawer header with a circular photo when one is given, plus the name
        // and email, and relabels the menu entry as sign out. Sign-out clears the text, restores
        // the default photo and relabels the entry as sign in.
        setSignInCallbacks(new SignInCallbacks() {
            @Override
            public void onSignInComplete(@Nullable Bitmap profileIcon,
                                         @Nullable String userName,
                                         @Nullable String email) {
                if (profileIcon != null) {
                    final RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(
                            getResources(), profileIcon);
                    dr.setCircular(true);
                    mProfileHeader.setImageDrawable(dr);
                }

                mUserName.setText(userName);
                mUserEmail.setText(email);

                mNavigationView.getMenu().findItem(R.id.action_google_sign_in).setTitle(R.string.action_google_sign_out);
            }

            @Override
            public void onSignOutComplete() {
                mUserName.setText(null);
                mUserEmail.setText(null);

                Bitmap defaultProfile = BitmapFactory.decodeResource(getResources(),
                        R.drawable.default_profile_image);
                final RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(
                        getResources(), defaultProfile);
                dr.setCircular(true);
                mProfileHeader.setImageDrawable(dr);
                mNavigationView.getMenu().findItem(R.id.action_google_sign_in).setTitle(R.string.action_google_sign_in);
            }
        });

        // After an individual-session drawing is saved, each of its actions with a non-empty
        // receiver id is deleted through ActionTable.delete with that action's order value. The
        // grid is then reloaded for the current folder.
        setIndividualSessionSavedListener(new IndividualSessionSavedListener() {
            @Override
            public void onIndividualSessionSaved(int drawingId) {
                List<Action> actions = ActionTable.getActions(GalleryActivity.this, drawingId);
                for (Action a : actions) {
                    if (!TextUtils.isEmpty(a.getReceiverId())) {
                        ActionTable.delete(GalleryActivity.this, a.getOrder());
                    }
                }
                mGalleryAdapter.updateItems(mFolderId);
            }
        });
    }

    /**
     * Handles a data Uri from the launching intent. An image type opens a new board seeded with
     * that image. A path ending in the drawing file extension is imported. A Uri without a type is
     * read as a session link whose last path segment is the code, and it is joined over the
     * internet once the profile has a name.
     */
    private void parseIntent() {
        Uri uri = getIntent().getData();
        if (getIntent().getType() != null) {
            if (getIntent().getType().startsWith("image/")) {
                int drawingId = DrawingTable.generateNewDrawingId(GalleryActivity.this);
                startBoardActivity(drawingId, BoardActivity.BoardStatus.NONE, uri);
            } else if (uri.getPath().
                    endsWith(getString(R.string.drawing_file_extension))) {
                convertDrawingFileAndStartBoard(uri.getPath());
            }
        } else if (!fillProfileIfNeeded()) {
            String data;
            try {
                data = uri.getLastPathSegment();
            } catch (NumberFormatException e) {
                Toast.makeText(GalleryActivity.this, R.string.error_invalid_session_code,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            String name = Preferences.getUserFullName(GalleryActivity.this, "");

            prepareJoin(data, name, false);
        }
    }

    /**
     * Builds an unsaved Drawing whose display metrics are stored in landscape form. In portrait,
     * tablets on API 17 and later first take the real screen height, moving the difference from
     * width to height. Width and height are then swapped. Example: portrait 1200x1840 with a real
     * height of 1920 becomes 1120x1920, then 1920x1120.
     */
    public static Drawing createDrawing(Context context, int drawingId, int folderId) {
        Drawing drawing = new Drawing();
        DisplayMetrics metrics = DisplayMetricUtils.mutate(context.getResources().getDisplayMetrics());

        if (metrics.heightPixels > metrics.widthPixels) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (context.getResources().getBoolean(R.bool.isTablet)) {
                    DisplayMetrics dm = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                    if (dm.heightPixels > metrics.heightPixels) {
                        metrics.widthPixels -= dm.heightPixels - metrics.heightPixels;
                        metrics.heightPixels = dm.heightPixels;
                    }
                }
            }
            int temp = metrics.widthPixels;
            metrics.widthPixels = metrics.heightPixels;
            metrics.heightPixels = temp;
        }

        drawing.setId(drawingId);
        drawing.setFolderId(folderId);
        drawing.setSerializedDisplayMetrics(new Gson().toJson(metrics));
        drawing.setCreatedDate(System.currentTimeMillis());
        // The default name is the localized pattern formatted with the drawing id, so two drawings
        // get the same default name only if they share an id.
        drawing.setName(String.format(context.getString(R.string.default_drawing_name), drawingId));

        return drawing;
    }

    /**
     * Sorts in place by name with case-sensitive String.compareTo, or by created time. For
     * newest-first the arguments are swapped, so a larger time comes first. An unknown sort string
     * throws as soon as two folders are compared, and a list of 0 or 1 items never calls the
     * comparator.
     */
    private static void sortCloudFolders(List<CloudFolder> list, final String sortType) {
        Comparator<CloudFolder> comparator = new Comparator<CloudFolder>() {
            @Override
            public int compare(CloudFolder lhs, CloudFolder rhs) {
                int compareTo;
                switch (sortType) {
                    case SORTED_BY_NAME:
                        compareTo = lhs.getName().compareTo(rhs.getName());
                        break;
                    case SORTED_BY_NEWEST:
                        compareTo = Long.compare(rhs.getCreatedTime(), lhs.getCreatedTime());
                        break;
                    case SORTED_BY_OLDEST:
                        compareTo = Long.compare(lhs.getCreatedTime(), rhs.getCreatedTime());
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported sort type");
                }
                return compareTo;
            }
        };
        Collections.sort(list, comparator);
    }

    /**
     * Same ordering rules as sortCloudFolders, applied to upload metas: name uses the drawing name
     * and both time orders use the upload time. Example: times 10, 30, 20 become 30, 20, 10 for
     * newest and 10, 20, 30 for oldest.
     */
    private static void sortCloudDrawingsMeta(List<FirebaseCloudDrawingMeta> list, final String sortType) {
        Comparator<FirebaseCloudDrawingMeta> comparator = new Comparator<FirebaseCloudDrawingMeta>() {
            @Override
            public int compare(FirebaseCloudDrawingMeta lhs, FirebaseCloudDrawingMeta rhs) {
                int compareTo;
                switch (sortType) {
                    case SORTED_BY_NAME:
                        compareTo = lhs.getDrawingName().compareTo(rhs.getDrawingName());
                        break;
                    case SORTED_BY_NEWEST:
                        compareTo = Long.compare(rhs.getUploadedTime(), lhs.getUploadedTime());
                        break;
                    case SORTED_BY_OLDEST:
                        compareTo = Long.compare(lhs.getUploadedTime(), rhs.getUploadedTime());
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported sort type");
                }
                return compareTo;
            }
        };
        Collections.sort(list, comparator);
    }

    /**
     * Soft-deletes a drawing. It removes the item from the adapter, marks the row deleted, and
     * shows an undo snackbar. Undo puts the item back at its old position and clears the flag. Any
     * other dismissal, such as timeout, swipe or being replaced by a newer snackbar, removes its
     * files and rows through deleteDrawing. Always returns true.
     */
    public boolean delete(int urlPosition) {
        final GalleryItem removedItem = mGalleryAdapter.removeItem(urlPosition);
        final int position = urlPosition;
        final Drawing drawing = (Drawing) removedItem.getObject();

        drawing.setMarkedDeleted(true);
        DrawingTable.update(GalleryActivity.this, drawing.getId(), drawing);

        mDeleteDrawingSnackbar = Snackbar.make(findViewById(android.R.id.content),
                R.string.message_drawing_deleted, Snackbar.LENGTH_LONG)
                .setAction(R.string.action_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGalleryAdapter.restoreItem(removedItem, position);

                // The flag is checked before writing, so a second undo press does not rewrite the
                // row.
                if (drawing.isMarkedDeleted()) {
                    drawing.setMarkedDeleted(false);
                    DrawingTable.update(GalleryActivity.this, drawing.getId(), drawing);
                }

                AnalyticsUtils.logEvent("Undo delete drawing");
            }
        }).addCallback(new Snackbar.Callback() {

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                mDeleteDrawingSnackbar = null;
                // DISMISS_EVENT_ACTION means the undo action was pressed, so only that event keeps
                // the drawing. A timeout, a swipe or a programmatic dismiss all delete it for
                // good.
                if (event != DISMISS_EVENT_ACTION) {
                    deleteDrawing(drawing);
                }
            }
        });

        mDeleteDrawingSnackbar.show();

        return true;
    }

    /**
     * Recursive. Child folders and drawings are read first, then the folder row is deleted. Each
     * drawing is removed, and if the broadcast service is on it, the service is stopped with
     * "stopped" first. Each subfolder is then handled the same way, so the recursion is as deep as
     * the folders are nested.
     */
    private void deleteFolder(int folderId) {
        List<Folder> folders = FolderTable.getFoldersSortedByNewest(this, folderId);
        List<Drawing> drawings = DrawingTable.getDrawingsSortedByNewest(this, folderId);

        FolderTable.delete(this, folderId);

        for (Drawing drawing : drawings) {
            if (mBroadcastService != null && mBroadcastService.getDrawingId() == drawing.getId()) {
                mBroadcastService.stop("stopped");
            }
            deleteDrawing(drawing);
        }

        for (Folder folder : folders) {
            deleteFolder(folder.getId());
        }
    }

    /**
     * Removes the page images named <drawingId>_<page>.png, the drawing's rows in four tables, and
     * its stored image. Page numbers are read before PageTable.delete, which is why the files go
     * first. Example: drawing 12 with pages 1 and 2 loses 12_1.png and 12_2.png.
     */
    public void deleteDrawing(Drawing drawing) {
        int drawingId = drawing.getId();

        File imageDir = FileUtility.getInstance().getRootDir(FileUtility.FilePathType.PAGES);

        int[] pageNumbers = PageTable.getPageNumbers(this, drawingId);
        // A null page list skips the file loop, and the table rows and stored image are still
        // removed.
        if (pageNumbers != null) {
            for (int pageNumber : pageNumbers) {
                File file = new File(imageDir, drawingId + "_" + pageNumber + ".png");
                if (file.exists()) file.delete();
            }
        }

        DrawingTable.delete(this, drawingId);
        PageTable.delete(this, drawingId);
        ActionTable.delete(this, drawingId);
        ParticipantTable.delete(GalleryActivity.this, drawingId);

        File imageFile = FileUtility.getInstance().getImageFileById(
                drawingId, FileUtility.FilePathType.STORAGE);
        if (imageFile != null) imageFile.delete();
    }

    /**
     * Deletes the video file if it is present, then the row, so a row whose file has already gone
     * is still removed.
     */
    private void deleteRecording(ScreenRecording recording) {
        File file = new File(FileUtility.getInstance().getRootDir(
                FileUtility.FilePathType.VIDEOS), recording.getVideoFileName());
        if (file.exists()) file.delete();

        RecordingTable.delete(this, recording.getId());
    }

    /**
     * Recursive like deleteFolder, but over the recording tables. Children are read before the
     * folder row is deleted, then recordings are removed and subfolders handled in turn.
     */
    private void deleteRecordingsFolder(int folderId) {
        List<Folder> folders = RecordingFolderTable.getFoldersSortedByNewest(this, folderId);
        List<ScreenRecording> recordings = RecordingTable.getRecordingsSortedByNewest(this, folderId);

        RecordingFolderTable.delete(this, folderId);

        for (ScreenRecording recording : recordings) {
            deleteRecording(recording);
        }

        for (Folder folder : folders) {
            deleteRecordingsFolder(folder.getId());
        }
    }

    /**
     * Only resets the id to the root and reloads. The title and the arrow icon are left as they
     * are, and nothing happens when already at the root.
     */
    public void goToRootFolder() {
        if (mFolderId != 0) {
            mFolderId = 0;
            updateGallery();
        }
    }

    /**
     * Returns false at the root so callers fall back to their default. Otherwise it dismisses a
     * pending delete snackbar, committing that deletion, and moves mFolderId to the parent using
     * the table of the current mode. At the root it restores the mode title and drawer icon; at a
     * nested parent it shows that folder's name.
     */
    public boolean switchToParentFolder() {
        if (mFolderId == 0) {
            return false;
        }

        if (mDeleteDrawingSnackbar != null && mDeleteDrawingSnackbar.isShown()) {
            mDeleteDrawingSnackbar.dismiss();
        }

        boolean recordingsShown = recordingsShown();

        mFolderId = recordingsShown ? RecordingFolderTable.
                getFolderParentId(GalleryActivity.this, mFolderId) :
                FolderTable.getFolderParentId(GalleryActivity.this, mFolderId);

        if (mFolderId == 0) {
            mGalleryToolbar.setTitle(recordingsShown ? R.string.recordings_title : R.string.gallery_title);
            DrawerArrowDrawable drawerArrow = (DrawerArrowDrawable)
                    mGalleryToolbar.getNavigationIcon();
            AnimationHelper.animateDrawerIcon(drawerArrow, false);
        } else {
            mGalleryToolbar.setTitle(recordingsShown ? RecordingFolderTable.
                    getFolderName(GalleryActivity.this, mFolderId)
                    : FolderTable.getFolderName(GalleryActivity.this, mFolderId));
        }

        updateGallery();
        updatePasteButtonIfNeeded();

        return true;
    }

    /**
     * Leaves an opened cloud folder. It forgets its metas, turns the arrow back to the drawer
     * icon, re-sorts the cached folders with the user's own first, and shows them without
     * reloading from the network.
     */
    public void switchToCloudFolders() {
        mCloudDrawingsShown = false;
        mCloudDrawingMetas = null;

        DrawerArrowDrawable drawerArrow = (DrawerArrowDrawable)
                mGalleryToolbar.getNavigationIcon();
        AnimationHelper.animateDrawerIcon(drawerArrow, false);

        String sortType = Preferences.SORT_TYPE.get(
                this, SORTED_BY_OLDEST);
        sortFoldersWithUserFolderFirst(sortType);

        List<GalleryItem> items = convertToGalleryItems(mCloudFolders.toArray());

        mGalleryAdapter.updateItems(items);
        mGalleryToolbar.getMenu().findItem(R.id.action_refresh_cloud).setVisible(true);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // The drawer is closed first whatever was chosen. Returning false for unknown ids tells
        // the view that the selection was not handled.
        mDrawerLayout.closeDrawer(GravityCompat.START);

        boolean state = true;

        switch (item.getItemId()) {
            case R.id.action_import_drawing:
                UiUtils.pickFile(this);
                break;
            case R.id.action_gallery:
                // Gallery, recordings and cloud only act when their item is not already checked.
                // Each first cancels an active move or other selection so the toolbar does not
                // keep its grey selection state.
                if (!item.isChecked()) {
                    if (mGalleryAdapter.getItemSelectedMode() != null) {
                        mGalleryAdapter.resetSelectedItem();
                        updateToolbarBySelectedMode(null);
                    }

                    switchToGallery();
                }
                break;

            case R.id.action_recordings:
                if (!item.isChecked()) {
                    if (mGalleryAdapter.getItemSelectedMode() != null) {
                        mGalleryAdapter.resetSelectedItem();
                        updateToolbarBySelectedMode(null);
                    }

                    switchToRecordings();
                }
                break;
            case R.id.action_cloud:
                if (!item.isChecked()) {
                    if (mGalleryAdapter.getItemSelectedMode() != null) {
                        mGalleryAdapter.resetSelectedItem();
                        updateToolbarBySelectedMode(null);
                    }

                    // Without Google sign-in the cloud is not opened. A snackbar offers sign-in,
                    // and that action checks the connection again before calling signIn.
                    if (!isSignedInWithGoogle()) {
                        Snackbar.make(findViewById(android.R.id.content),
                                R.string.warning_sign_in_to_use_cloud, Snackbar.LENGTH_LONG)
                                .setAction(R.string.action_google_sign_in, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (NetworkUtil.getConnectivityStatus(
                                                GalleryActivity.this) == NetworkUtil.NetworkType.NOT_CONNECTED) {
                                            Snackbar.make(findViewById(android.R.id.content),
                                                    R.string.warning_google_sign_in_no_internet, Snackbar.LENGTH_SHORT)
                                                    .show();
                                        } else {
                                            signIn();
                                        }
                                    }
                                }).show();
                    } else {
                        NetworkUtil.NetworkType networkType = NetworkUtil.getConnectivityStatus(this);
                        if (networkType == NetworkUtil.NetworkType.NOT_CONNECTED) {
                            Snackbar.make(findViewById(android.R.id.content),
                                    R.string.warning_cloud_no_internet, Snackbar.LENGTH_SHORT).show();
                        } else {
                            AnalyticsUtils.logEvent("Enter cloud");
                            // updateCloud only moves the drawer check to the cloud item after the
                            // folder data has loaded, so a failed load leaves the previous mode
                            // checked.
                            updateCloud();
                        }
                    }
                }
                break;
            case R.id.action_about:
                AboutDialog.newInstance().show(getSupportFragmentManager(),
                        AboutDialog.class.getSimpleName());
                break;
            case R.id.action_update_app:
                if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.NetworkType.NOT_CONNECTED) {
                    Snackbar.make(findViewById(android.R.id.content),
                            R.string.app_update_no_internet_warning, Snackbar.LENGTH_SHORT).show();
                } else {
                    ApplicationUpdater.check(this, true);
                }
                break;
            case R.id.action_google_sign_in:
                if (isSignedInWithGoogle()) {
                    signOut();
                } else if (NetworkUtil.getConnectivityStatus(this) ==
                        NetworkUtil.NetworkType.NOT_CONNECTED) {
                    Snackbar.make(findViewById(android.R.id.content),
                            R.string.warning_google_sign_in_no_internet, Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    AnalyticsUtils.logEvent("Google sign in", "Sign in from", "Navigation bar");
                    signIn();
                }
                break;
            default:
                state = false;
                break;
        }

        return state;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean state = true;

        switch (item.getItemId()) {
            // Paste gives the selected recording or drawing the folder now on screen and writes it
            // back. It then clears the selection, reloads and restores the normal toolbar.
            case R.id.action_paste:
                Object object = mGalleryAdapter.getSelectedItem().getObject();
                if (object instanceof ScreenRecording) {
                    ScreenRecording recording = (ScreenRecording) object;
                    recording.setFolderId(mFolderId);
                    RecordingTable.update(this, recording.getId(), recording);
                } else {
                    Drawing drawing = (Drawing) object;
                    drawing.setFolderId(mFolderId);
                    DrawingTable.update(this, drawing.getId(), drawing);
                }

                mGalleryAdapter.resetSelectedItem();
                updateGallery();
                updateToolbarBySelectedMode(null);
                break;
            case R.id.action_cancel:
                mGalleryAdapter.resetSelectedItem();
                updateToolbarBySelectedMode(null);
                break;
            case R.id.action_refresh_cloud:
                AnalyticsUtils.logEvent("Refresh cloud");

                if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.NetworkType.NOT_CONNECTED) {
                    Snackbar.make(findViewById(android.R.id.content),
                            R.string.warning_refresh_cloud_no_internet, Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    // The cached folders are cleared first, because updateCloud appends to
                    // mCloudFolders rather than replacing it.
                    mCloudFolders.clear();
                    updateCloud();
                }
                break;
            case R.id.action_sort_by_name:
                // Each sort choice checks its item and stores the value. The cloud list is
                // re-sorted in memory, while the local grids are reloaded from the database.
                item.setChecked(true);
                Preferences.SORT_TYPE.set(this, SORTED_BY_NAME);

                if (mNavigationView.getMenu().findItem(R.id.action_cloud).isChecked()) {
                    sortCloudGallery(SORTED_BY_NAME);
                } else {
                    updateGallery();
                }
                break;
            case R.id.action_sort_by_newest:
                item.setChecked(true);
                Preferences.SORT_TYPE.set(this, SORTED_BY_NEWEST);

                if (mNavigationView.getMenu().findItem(R.id.action_cloud).isChecked()) {
                    sortCloudGallery(SORTED_BY_NEWEST);
                } else {
                    updateGallery();
                }
                break;
            case R.id.action_sort_by_oldest:
                item.setChecked(true);
                Preferences.SORT_TYPE.set(this, SORTED_BY_OLDEST);

                if (mNavigationView.getMenu().findItem(R.id.action_cloud).isChecked()) {
                    sortCloudGallery(SORTED_BY_OLDEST);
                } else {
                    updateGallery();
                }
                break;
            default:
                state = false;
                break;
        }

        return state;
    }

    /**
     * Requires a filled profile. If a session is already running, the user is asked to stop it.
     * For the owner, confirming opens the join dialog and stops broadcasting; a subscriber only
     * stops. Owners broadcasting through a hotspot also get a checkbox, preset to whether the app
     * enabled the hotspot, that decides if stopping turns it off.
     */
    private void onJoin() {
        if (fillProfileIfNeeded()) return;

        if (mBroadcastService.isPublishing() || mBroadcastService.isSubscribed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(mBroadcastService.isOwner() ? R.string.prompt_stop_broadcast :
                            R.string.prompt_stop_join)
                    .setPositiveButton(R.string.dialog_button_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mBroadcastService.isOwner()) {
                                        startJoin();
                                    }
                                    stopBroadcastService(mBroadcastService);
                                }
                            })
                    .setNegativeButton(R.string.dialog_button_cancel, null);

            if (mBroadcastService.isOwner() && mBroadcastService.isBroadcastViaHotspot()) {
                boolean wasEnabled = mBroadcastService.isHotspotEnabledByApp();
                // The turn-off choice is stored in the service before the dialog opens. The
                // checkbox callback then overwrites it whenever the user toggles it.
                mBroadcastService.setTurnOffHotspot(wasEnabled);
                builder.setMultiChoiceItems(new String[] {getString(R.string.turn_off_hotspot)},
                        new boolean[] {wasEnabled},
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                mBroadcastService.setTurnOffHotspot(isChecked);
                            }
                        });
            }

            builder.show();
        } else {
            startJoin();
        }
    }

    /**
     * New drawing in the current folder, then one active page with no background grid, then the
     * board opens. The row must exist before the page is inserted with its id.
     */
    private void onNewDrawing() {
        int drawingId = DrawingTable.generateNewDrawingId(this);

        Drawing drawing = createDrawing(this, drawingId, mFolderId);
        DrawingTable.insert(this, drawing);
        // create a default page
        insertDefaultPage(drawing.getId());

        startBoardActivity(drawingId);
    }

    public void startJoin() {
        JoinDialog joinDialog = JoinDialog.newInstance();
        joinDialog.show(getSupportFragmentManager(), JoinDialog.class.getSimpleName());
    }

    /**
     * Local joins go straight to join. Internet joins need the API config: when ApiUtils already
     * has an instance it is used at once; otherwise a non-cancelable progress dialog waits for
     * requestApiConfig and shows a toast if it fails. A non-latest API that is still supported
     * shows a message and then continues; an unsupported one only shows the message.
     */
    public void prepareJoin(final String sessionCode, final String subscriberName,
                            final boolean isLocal) {
        if (isLocal) {
            join(sessionCode, subscriberName, isLocal);
        } else {
            final Runnable initializeJoin = new Runnable() {
                @Override
                public void run() {
                    final ApiUtils apiUtils = ApiUtils.getInstance();
                    if (apiUtils.isApiLatest()) {
                        join(sessionCode, subscriberName, isLocal);
                    } else {
                        Runnable runnable = null;
                        int messageResId;
                        if (apiUtils.isApiSupported()) {
                            messageResId = R.string.update_supported_api_message;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Support is checked again when the message dialog's runnable
                                    // runs, not only when the dialog was built.
                                    if (apiUtils.isApiSupported()) {
                                        join(sessionCode, subscriberName, isLocal);
                                    }
                                }
                            };
                        } else {
                            messageResId = R.string.api_message_update_not_supported;
                        }
                        showApiVersionMessageDialog(messageResId, runnable);
                    }
                }
            };

            if (ApiUtils.getInstance() != null) {
                initializeJoin.run();
            } else {
                final ProgressDialog progressDialog = new ProgressDialog(
                        GalleryActivity.this, R.style.TransparentDialog);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                ApiUtils.requestApiConfig(new AsyncCallback() {
                    @Override
                    public void success(Object data) {
                        progressDialog.dismiss();
                        initializeJoin.run();
                    }

                    @Override
                    public void failure(Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(GalleryActivity.this,
                                R.string.error_api_not_initialized, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Local joins need the coarse location permission; internet joins need a connection, and
     * mobile data only shows a warning. A new drawing id is reserved without inserting a row,
     * because the row is only added when the service reports done. Any current session is stopped
     * before the new one starts, either as a service start with the code or through local
     * discovery.
     */
    private void join(final String sessionCode, final String subscriberName, boolean isLocal) {
        boolean checkPassed = isLocal ? checkPermissionForJoin() : checkNetworkStateForJoinViaInternet();
        if (!checkPassed) return;

        // Joining the session the service is already subscribed to does not start a new
        // subscription.
        if (mBroadcastService != null && mBroadcastService.isSubscribed()
                && TextUtils.equals(sessionCode, mBroadcastService.getSessionCode())) {
            mBroadcastService.getDrawingId();
        } else {
            final int drawingId = DrawingTable.generateNewDrawingId(this);

            if (mBroadcastService != null) stopBroadcastService(mBroadcastService);
            showProgressDialog();

            if (!isLocal) {
                Intent intent = new Intent(this, BroadcastService.class);
                intent.setAction("subscriberAction");
                intent.putExtra("sessionCode", sessionCode);
                intent.putExtra("drawingId", drawingId);
                intent.putExtra("participantName", subscriberName);
                // The network type is passed by enum name in the "useNearby" extra. "openDrawing"
                // is set only on this internet path.
                intent.putExtra("useNearby", BroadcastNetworkTypeHelper.NetworkType.INTERNET.name());
                intent.putExtra("openDrawing", true);
                startService(intent);
            } else {
                mDrawingId = drawingId;
                mParticipantName = subscriberName;
                startDiscovery();
            }
        }
    }

    public void startDiscovery() {
        mDiscoveryManager.startDiscoveringAllLocalEndpoints(mLocalDiscoveryListener);
    }

    /**
     * Starts the service as a subscriber to the endpoint the user picked. The drawing id and name
     * come from what join stored, and the network type comes from the discovery manager.
     */
    public void connectToEndpoint(final EndpointData endpointData,
                                  final BroadcastNetworkTypeHelper.NetworkType networkType) {
        Intent intent = new Intent(this, BroadcastService.class);
        intent.setAction("subscriberAction");
        intent.putExtra("endpointId", endpointData);
        intent.putExtra("useNearby", networkType.name());
        intent.putExtra("drawingId", mDrawingId);
        intent.putExtra("participantName", mParticipantName);
        intent.putExtra("useNearby", networkType.name());
        startService(intent);
    }

    private boolean checkPermissionForJoin() {
        // A false result stops the join. If the user grants the prompt, onRequestPermissionsResult
        // restarts a local join with an empty session code.
        return PermissionUtils.ensurePermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION, PERMISSION_REQUEST_COARSE_LOCATION);
    }

    /**
     * Only having no connection fails the check. Mobile data shows a long warning toast but still
     * returns true.
     */
    private boolean checkNetworkStateForJoinViaInternet() {
        boolean checkPassed = true;
        NetworkUtil.NetworkType networkType = NetworkUtil.getConnectivityStatus(this);
        if (networkType == NetworkUtil.NetworkType.NOT_CONNECTED) {
            Toast.makeText(this, getResources().getString(R.string.warning_network_unavailable),
                    Toast.LENGTH_LONG).show();
            checkPassed = false;
        } else if (networkType == NetworkUtil.NetworkType.MOBILE_DATA) {
            Toast.makeText(this, getResources().getString(R.string.warning_network_mobile),
                    Toast.LENGTH_LONG).show();
        }
        return checkPassed;
    }

    /**
     * Decodes the stored image on the calling thread, then writes it in the background to the
     * GALLERY location under the chosen name. A media-scan broadcast follows so the new file shows
     * up in media apps. The toast reports whether storeImage returned a file.
     */
    private void export(final String exportFileName, File file) {
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void[] params) {
                File newFile = FileUtility.getInstance().storeImage(bitmap, exportFileName,
                        FileUtility.FilePathType.GALLERY);
                if (newFile == null) return false;

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(newFile.getPath());
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    Toast.makeText(GalleryActivity.this, getString(R.string.export_image_saved),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(GalleryActivity.this, R.string.error_export_image, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Click debounce. Any call within 1000 ms of the last accepted one returns true and does not
     * move the window forward. Example: accepted at 5000 ms, calls at 5600 and 5900 rejected, 6100
     * accepted.
     */
    private boolean isDoubleClicked() {
        boolean state;

        long currentClickTime = SystemClock.elapsedRealtime();
        long elapsedTime = currentClickTime - mLastClickTime;

        if (elapsedTime < 1000) {
            state = true;
        } else {
            mLastClickTime = currentClickTime;
            state = false;
        }

        return state;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, BroadcastService.class);
        // Binding here and unbinding in onStop keeps the service connection to the visible
        // lifetime. BIND_AUTO_CREATE creates the service if it is not running.
        bindService(intent, mBroadcastServiceConnection, BIND_AUTO_CREATE);

        // StatisticsService is bound only when shouldTrack says so. onStop unbinds under the same
        // check, which keeps bind and unbind paired.
        if (StatisticsService.shouldTrack()) {
            Intent statisticsIntent = new Intent(this, StatisticsService.class);
            bindService(statisticsIntent, mStatisticsServiceConnection, BIND_AUTO_CREATE);
        }

        // One receiver is registered three times, once per action filter. A single
        // unregisterReceiver call in onStop removes every registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("subscriberAction"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("publisherAction"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("actionDrawingSaved"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's current drawing id and active service, plus the folder id, are saved so
        // onCreate can restore the badges and folder without waiting for the service.
        outState.putInt(KEY_CURRENT_DRAWING_ID, mGalleryAdapter.getCurrentDrawingId());
        outState.putInt(KEY_CURRENT_FOLDER_ID, mFolderId);
        outState.putSerializable(KEY_ACTIVE_SERVICE_STATE, mGalleryAdapter.getActiveService());
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unbindService(mBroadcastServiceConnection);

        if (StatisticsService.shouldTrack()) {
            unbindService(mStatisticsServiceConnection);
        }
    }

    private void updateBroadcastViews() {
        int drawingId = 0;
        GalleryAdapter.ActiveService activeService = GalleryAdapter.ActiveService.NONE;

        if (mBroadcastService != null) {
            drawingId = mBroadcastService.getDrawingId();

            // Neither subscribed nor publishing gives NONE. Otherwise the owner gets PUBLISHER and
            // anyone else SUBSCRIBER. With no bound service the badge is NONE on drawing 0.
            if (!mBroadcastService.isSubscribed() && !mBroadcastService.isPublishing()) {
                activeService = GalleryAdapter.ActiveService.NONE;
            } else if (mBroadcastService.isOwner()) {
                activeService = GalleryAdapter.ActiveService.PUBLISHER;
            } else {
                activeService = GalleryAdapter.ActiveService.SUBSCRIBER;
            }
        }

        mGalleryAdapter.setServiceState(activeService, drawingId);
    }

    public int getFolderId(){
        return mFolderId;
    }

    @Override
    public void onBackPressed() {
        // Back press priority: open drawer, then open FAB options, then an opened cloud folder,
        // then a parent folder outside cloud mode. Only after all of these does the default back
        // behaviour run.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (mFabOverlay.getVisibility() == View.VISIBLE) {
            closeNewDrawingOptions();
        } else if (mCloudDrawingsShown) {
            switchToCloudFolders();
        } else if (!mNavigationView.getMenu().findItem(R.id.action_cloud).isChecked()
                && switchToParentFolder()) {
        } else super.onBackPressed();
    }

    /**
     * Loads the bitmap with Picasso's blocking get on a background thread. An IOException leaves
     * it null. The result is wrapped in a circular RoundedBitmapDrawable on the UI thread.
     */
    private void loadProfileImage(final Uri profileImageUrl) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;

                try {
                    bitmap = profileImageUrl == null
                            ? Picasso.with(GalleryActivity.this)
                                    .load(R.drawable.default_profile_image).get()
                            : Picasso.with(GalleryActivity.this).load(profileImageUrl).get();
                } catch (IOException ignored) {}

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                final RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(
                        getResources(), bitmap);
                mProfileHeader.setImageDrawable(dr);
                dr.setCircular(true);
            }
        }.execute();
    }

    private void bindView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mGalleryToolbar = (Toolbar) findViewById(R.id.gallery_toolbar);
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The name, email and photo views live in the navigation drawer's first header view, not
        // in the activity layout.
        mProfileHeader = (ImageView) mNavigationView.getHeaderView(0).findViewById(R.id.profile_image);
        mUserName = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.username);
        mUserEmail = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.user_email);
        mButtonNewDrawing = (FloatingActionButton) findViewById(R.id.button_new_drawing);
        mButtonJoin = (FloatingActionButton) findViewById(R.id.button_join);
        mButtonNewFolder = (FloatingActionButton) findViewById(R.id.button_new_folder);
        mFabOverlay = findViewById(R.id.overlay_fab);
        mLabelNewDrawingButton = findViewById(R.id.label_new_drawing_button);
        mLabelJoinButton = findViewById(R.id.label_join_button);
        mLabelNewFolderButton = findViewById(R.id.label_new_folder_button);
        mEmptyGalleryHint = (TextView) findViewById(R.id.empty_gallery_hint);
    }

    private void setListeners() {
        mNavigationView.setNavigationItemSelectedListener(this);

        mGalleryToolbar.setOnMenuItemClickListener(this);

        // Navigation icon clicks: in cloud mode an opened folder goes back to the folder list,
        // otherwise the drawer opens. At the local root the drawer opens. Inside a folder the
        // click goes to the parent.
        mGalleryToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNavigationView.getMenu().findItem(R.id.action_cloud).isChecked()) {
                    if (mCloudDrawingsShown) {
                        switchToCloudFolders();
                    } else
                    if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                } else if (mFolderId == 0) {
                    if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                } else {
                    switchToParentFolder();
                }
            }
        });

        mNavigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startProfileActivity();
            }
        });

        // In recordings mode the main button creates a folder. Elsewhere it works in two steps:
        // the first tap opens the options overlay, and a tap while the overlay is visible logs and
        // creates a drawing and closes the options. Its label shares the listener.
        View.OnClickListener newDrawingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recordingsShown()) {
                    CreateFolderDialog.newInstance().show(getSupportFragmentManager(),
                            CreateFolderDialog.class.getSimpleName());
                } else {
                    if (mFabOverlay.getVisibility() == View.VISIBLE) {
                        if (mStatisticsService != null) mStatisticsService.logCreatedDrawing();

                        onNewDrawing();
                        closeNewDrawingOptions();
                    } else {
                        openNewDrawingOptions();
                    }
                }
            }
        };

        mButtonNewDrawing.setOnClickListener(newDrawingClickListener);
        mLabelNewDrawingButton.setOnClickListener(newDrawingClickListener);

        // Join acts only while the options overlay is visible. It closes the options before
        // running the join checks.
        View.OnClickListener joinClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFabOverlay.getVisibility() == View.VISIBLE) {
                    closeNewDrawingOptions();
                    onJoin();
                }
            }
        };

        mButtonJoin.setOnClickListener(joinClickListener);
        mLabelJoinButton.setOnClickListener(joinClickListener);

        View.OnClickListener newFolderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeNewDrawingOptions();
                CreateFolderDialog.newInstance().show(getSupportFragmentManager(),
                        CreateFolderDialog.class.getSimpleName());
            }
        };

        mButtonNewFolder.setOnClickListener(newFolderClickListener);
        mLabelNewFolderButton.setOnClickListener(newFolderClickListener);

        mFabOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFabOverlay.getVisibility() == View.VISIBLE) {
                    closeNewDrawingOptions();
                }
            }
        });
    }

    private void startProfileActivity() {
        Intent intent = new Intent(this, ProfileActivity.class);
        // Request code 10 is matched in onActivityResult to reload the photo and name after the
        // profile screen.
        startActivityForResult(intent, 10);
    }

    /**
     * Migrates data from a stored version below 64. It flags the migration, starts
     * UpdateDataService with the old version, and shows UpdateDrawingsDialog through the framework
     * FragmentManager rather than the support one.
     */
    private void startUpdatingService() {
        int oldVersion = Preferences.VERSION_CODE.get(this, 0);

        if (oldVersion < 64) {
            mUpdateInProgress = true;
            UpdateDataService.start(getApplicationContext(), oldVersion);
            UpdateDrawingsDialog dialog = UpdateDrawingsDialog.newInstance();
            dialog.show(getFragmentManager(), UpdateDrawingsDialog.class.getSimpleName());
        }
    }

    private void openNewDrawingOptions() {
        // The overlay becomes visible when its fade starts and fades to 0.9 alpha. The secondary
        // buttons and all three labels then fade in, and the main button icon changes.
        mFabOverlay.animate().alpha(0.9f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mFabOverlay.setVisibility(View.VISIBLE);
            }
        });

        animateButtonsFadeIn(mButtonNewFolder, mButtonJoin);
        animateLabelsFadeIn(mLabelNewDrawingButton, mLabelNewFolderButton, mLabelJoinButton);

        mButtonNewDrawing.setImageResource(R.drawable.ic_new_drawing);
    }

    private void closeNewDrawingOptions() {
        // Each view is hidden only when its fade ends. The overlay stays VISIBLE until then, so
        // onBackPressed and the click listeners still see the options as open during the fade.
        mFabOverlay.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFabOverlay.setVisibility(View.GONE);
            }
        });

        // Buttons become INVISIBLE rather than GONE, so they keep their place in the layout for
        // the next open animation.
        mButtonJoin.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mButtonJoin.setVisibility(View.INVISIBLE);
            }
        });

        mButtonNewFolder.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mButtonNewFolder.setVisibility(View.INVISIBLE);
            }
        });

        animateLabelsFadeOut(mLabelNewDrawingButton, mLabelNewFolderButton, mLabelJoinButton);

        mButtonNewDrawing.setImageResource(R.drawable.ic_new_drawing_closed);
    }

    /**
     * Labels fade out with a view Animation, and each is set INVISIBLE when its own animation
     * ends.
     */
    private void animateLabelsFadeOut(final View... labels) {
        for (final View label : labels) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_close);
            animation.setAnimationListener(new AnimationHelper.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    label.setVisibility(View.INVISIBLE);
                }
            });
            label.startAnimation(animation);
        }
    }

    /**
     * Each label is made visible when its fade-in starts, so it is not seen before the animation
     * runs.
     */
    private void animateLabelsFadeIn(final View... labels) {
        for (final View label : labels) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_open);
            animation.setAnimationListener(new AnimationHelper.AnimationListenerAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    label.setVisibility(View.VISIBLE);
                }
            });
            label.startAnimation(animation);
        }
    }

    private void animateButtonsFadeIn(final View... buttons) {
        for (final View button : buttons) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fab_show);
            animation.setAnimationListener(new AnimationHelper.AnimationListenerAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    button.setVisibility(View.VISIBLE);
                    // Alpha is reset to 1 because closeNewDrawingOptions leaves the buttons at
                    // alpha 0 through their property animators.
                    button.setAlpha(1.0f);
                }
            });
            button.startAnimation(animation);
        }
    }

    /**
     * A non-null mode animates the toolbar colour from primary to grey, and null animates it back.
     * Only SELECTED_TO_MOVE swaps the sort action for cancel and hides the new-drawing button.
     * Every other value, null included, restores sort, hides paste and shows the button. Each half
     * of the swap takes half the colour animator's duration.
     */
    private void updateToolbarBySelectedMode(final GalleryAdapter.ItemSelectedMode mode) {
        int fromColor = ContextCompat.getColor(this, R.color.primary_color);
        int toColor = ContextCompat.getColor(this, R.color.grey_600);

        int startColor = mode != null ? fromColor : toColor;
        int endColor = mode != null ? toColor : fromColor;

        final ValueAnimator animator = ValueAnimator.ofObject(
                new ArgbEvaluator(), startColor, endColor);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int color = (int) valueAnimator.getAnimatedValue();
                mGalleryToolbar.setBackgroundColor(color);
            }
        });
        animator.start();

        if (mode == GalleryAdapter.ItemSelectedMode.SELECTED_TO_MOVE) {
            final View actionSortView = mGalleryToolbar.findViewById(R.id.action_sort);
            actionSortView.animate().scaleY(0).setDuration(animator.getDuration() / 2)
                    .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mGalleryToolbar.getMenu().findItem(R.id.action_sort).setVisible(false);
                    mGalleryToolbar.getMenu().findItem(R.id.action_cancel).setVisible(true);

                    final View actionCancelView = mGalleryToolbar.findViewById(R.id.action_cancel);
                    actionCancelView.setScaleY(0);
                    actionCancelView.animate().scaleY(1).setDuration(animator.getDuration() / 2);
                }
            });
            mButtonNewDrawing.setEnabled(false);
            mButtonNewDrawing.animate().scaleX(0).scaleY(0);
        } else {
            hidePasteButtonIfNeeded();

            final View actionCancelView = mGalleryToolbar.findViewById(R.id.action_cancel);
            actionCancelView.animate().scaleY(0).setDuration(animator.getDuration() / 2)
                    .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mGalleryToolbar.getMenu().findItem(R.id.action_sort).setVisible(true);
                    mGalleryToolbar.getMenu().findItem(R.id.action_cancel).setVisible(false);

                    final View actionSortView = mGalleryToolbar.findViewById(R.id.action_sort);
                    actionSortView.setScaleY(0);
                    actionSortView.animate().scaleY(1).setDuration(animator.getDuration() / 2)
                            .setListener(null);
                }
            });

            mButtonNewDrawing.setEnabled(true);
            mButtonNewDrawing.animate().scaleX(1).scaleY(1);
        }
    }

    /**
     * Only in move mode: paste is offered when the folder on screen differs from the selected
     * item's current folder, and hidden when they match.
     */
    private void updatePasteButtonIfNeeded() {
        if (mGalleryAdapter.getItemSelectedMode() == GalleryAdapter.ItemSelectedMode.SELECTED_TO_MOVE) {
            Object object = mGalleryAdapter.getSelectedItem().getObject();

            int initialFolderId;
            if (object instanceof ScreenRecording) {
                ScreenRecording selectedRecording = (ScreenRecording) object;
                initialFolderId = selectedRecording.getFolderId();
            } else {
                Drawing selectedDrawing = (Drawing) object;
                initialFolderId = selectedDrawing.getFolderId();
            }

            if (mFolderId != initialFolderId) {
                showPasteButtonIfNeeded();
            } else {
                hidePasteButtonIfNeeded();
            }
        }
    }

    private void showPasteButtonIfNeeded() {
        MenuItem pasteButton = mGalleryToolbar.getMenu().findItem(R.id.action_paste);
        // The enabled flag doubles as the shown state, so repeated calls do not replay the scale
        // animation. The item is made visible on first use.
        if (!pasteButton.isEnabled()) {
            if (!pasteButton.isVisible()) pasteButton.setVisible(true);

            animatePasteButton(0, 1);
            pasteButton.setEnabled(true);
        }
    }

    private void hidePasteButtonIfNeeded() {
        MenuItem pasteButton = mGalleryToolbar.getMenu().findItem(R.id.action_paste);
        // Disabling without making the item invisible keeps the menu layout stable. The scale
        // animation to 0 hides it visually.
        if (pasteButton.isEnabled()) {
            animatePasteButton(1, 0);
            pasteButton.setEnabled(false);
        }
    }

    /**
     * Scales the paste action view vertically from startScale to endScale over 150 ms, for example
     * 0 to 1 to show it.
     */
    private void animatePasteButton(int startScale, int endScale) {
        View actionPasteButton = mGalleryToolbar.findViewById(R.id.action_paste);
        actionPasteButton.setScaleY(startScale);
        actionPasteButton.animate().scaleY(endScale).setDuration(150);
    }

    /**
     * Attaches the drawing's actions to its DrawingData so they are serialized with it. The JSON
     * bytes in the platform default charset are Base64-encoded and written to a file named after
     * the drawing. The action list is set back to null afterwards, so the Drawing held by the
     * adapter does not keep the actions.
     */
    private File writeDrawingFile(Drawing serializedDrawing, FileUtility.FilePathType filePathType) {
        List<Action> actions = ActionTable.getActions(this, serializedDrawing.getId());
        DrawingData drawingData = serializedDrawing.getDrawingData();
        drawingData.setActionList(actions);
        String jsonDrawing = SerializationHelper.getInstance().convertDrawingToJson(serializedDrawing);
        String fileName = serializedDrawing.getName();

        String fileContent = Base64.encodeToString(jsonDrawing.getBytes(), Base64.DEFAULT);
        drawingData.setActionList(null);

        return FileUtility.getInstance().writeFile(fileName, fileContent,
                FileUtility.FileExtensionType.DRAWING, filePathType);
    }

    private void showDisableHotspotDialog() {
        DisableHotspotDialog dialog = DisableHotspotDialog.newInstance();
        dialog.show(getSupportFragmentManager(), DisableHotspotDialog.class.getSimpleName());
    }

    /**
     * The only page of a new drawing is marked active and uses the NONE grid background, stored by
     * enum name.
     */
    private void insertDefaultPage(int drawingId) {
        Page page = new Page();
        page.setDrawingId(drawingId);
        page.setActive(true);
        page.setBackgroundType(DrawingView.BackgroundGridType.NONE.name());

        PageTable.insert(this, page);
    }

    /**
     * Sorts whichever cloud list is shown, an opened folder's uploads or the folder list, and
     * replaces the adapter items with it.
     */
    private void sortCloudGallery(String sortType) {
        List<GalleryItem> items;

        if (mCloudDrawingsShown) {
            sortCloudDrawingsMeta(mCloudDrawingMetas, sortType);
            items = convertToGalleryItems(mCloudDrawingMetas.toArray());
        } else {
            sortFoldersWithUserFolderFirst(sortType);
            items = convertToGalleryItems(mCloudFolders.toArray());
        }

        mGalleryAdapter.updateItems(items);
    }

    /**
     * The first folder whose user id equals USER_ID is taken out, the rest are sorted, and it is
     * put back at index 0. Example: folders B (own), C, A sorted by name give B, A, C.
     */
    private void sortFoldersWithUserFolderFirst(String sortType) {
        CloudFolder userFolder = null;

        for (int i = 0; i < mCloudFolders.size(); i++) {
            if (TextUtils.equals(mCloudFolders.get(i).getUserId(),
                    Preferences.USER_ID.get(this, ""))) {
                userFolder = mCloudFolders.remove(i);
                break;
            }
        }

        sortCloudFolders(mCloudFolders, sortType);

        if (userFolder != null) mCloudFolders.add(0, userFolder);
    }

    /**
     * Wraps each object in a GalleryItem in array order. An empty array gives an empty list.
     */
    private List<GalleryItem> convertToGalleryItems(Object[] objects) {
        List<GalleryItem> items = new ArrayList<>();
        for (Object o : objects) {
            GalleryItem item = new GalleryItem();
            item.setObject(o);
            items.add(item);
        }

        return items;
    }

    @Override
    public void onBroadcast(int drawingId) {
        // Passes the adapter's current drawing id along, so the broadcast start knows which
        // drawing already has an active session.
        onStartBroadcast(mBroadcastService, drawingId, mGalleryAdapter.getCurrentDrawingId());
    }

    /**
     * Needs Google sign-in and a connection. In the background each action is serialized to JSON
     * with its order, and the pages and any page thumbnails on disk are collected by page number.
     * FirebaseCloudUtility receives them with the stored drawing image under this user's id. The
     * snackbar appears once uploadDrawing returns.
     */
    @Override
    public void onCloudUpload(final Drawing drawing) {
        if (!isSignedInWithGoogle()) {
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.warning_sign_in_for_upload, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_google_sign_in, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (NetworkUtil.getConnectivityStatus(
                                    GalleryActivity.this) == NetworkUtil.NetworkType.NOT_CONNECTED) {
                                Snackbar.make(findViewById(android.R.id.content),
                                        R.string.warning_google_sign_in_no_internet, Snackbar.LENGTH_SHORT)
                                        .show();
                            } else {
                                signIn();
                            }
                        }
                    }).show();
        } else if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.NetworkType.NOT_CONNECTED) {
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.warning_upload_no_internet, Snackbar.LENGTH_SHORT).show();
        } else {
            AnalyticsUtils.logEvent("Upload drawing to cloud");

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    showProgressDialog();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    int drawingId = drawing.getId();
                    String name = drawing.getName();

                    FirebaseCloudDrawing cloudDrawing = new FirebaseCloudDrawing();
                    cloudDrawing.setName(name);
                    cloudDrawing.setDisplayMetrics(drawing.getSerializedDisplayMetrics());

                    List<FirebaseActionData> actions = new ArrayList<>();
                    List<Action> drawingActions = ActionTable.getActions(GalleryActivity.this, drawingId);
                    for (Action action : drawingActions) {
                        String jsonAction = SerializationHelper.getInstance()
                                .convertActionToJson(action);
                        FirebaseActionData actionData = new FirebaseActionData();
                        actionData.setNum(action.getOrder());
                        actionData.setSer(jsonAction);
                        actions.add(actionData);
                    }

                    cloudDrawing.setActions(actions);

                    List<Page> pages = PageTable.getPages(GalleryActivity.this, drawingId);
                    cloudDrawing.setPages(pages);

                    // Page images missing on disk are left out of the thumbnail map. Pages without
                    // an image are still uploaded as rows.
                    Map<Integer, File> pageThumbnails = new HashMap<>(); {
                        File pageImageDir = FileUtility.getInstance().getRootDir(
                                FileUtility.FilePathType.PAGES);

                        for (Page page : pages) {
                            File file = new File(pageImageDir, drawingId + "_" + page.getNumber() + ".png");
                            if (file.exists()) {
                                pageThumbnails.put(page.getNumber(), file);
                            }
                        }
                    }

                    FirebaseCloudUtility.getInstance().uploadDrawing(cloudDrawing,
                            FileUtility.getInstance().getImageFileById(
                                    drawingId, FileUtility.FilePathType.STORAGE),
                            pageThumbnails, name, Preferences.USER_ID.get(GalleryActivity.this, ""));

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    dismissProgressDialog();
                    Snackbar.make(findViewById(android.R.id.content),
                            R.string.message_drawing_uploaded, Snackbar.LENGTH_SHORT).show();
                }
            }.execute();
        }
    }

    /**
     * Fetches the drawing, then in the background creates the Downloads folder if needed and
     * stores the actions and pages under a new local id. It inserts the drawing row into that
     * folder and downloads the main and page thumbnails with Glide's blocking get. A failed image
     * download is only logged, and rows already inserted stay.
     */
    @Override
    public void onCloudDownload(final FirebaseCloudDrawingMeta meta) {
        if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.NetworkType.NOT_CONNECTED) {
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.warning_download_no_internet, Snackbar.LENGTH_SHORT).show();
        } else {
            AnalyticsUtils.logEvent("Download drawing from cloud");

            FirebaseCloudUtility.getInstance().downloadDrawing(meta.getCloudDrawingId(), new AsyncCallback<FirebaseCloudDrawing>() {
                @Override
                public void success(final FirebaseCloudDrawing cloudDrawing) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            showProgressDialog();
                        }

                        @Override
                        protected Void doInBackground(Void... voids) {
                            if (!FolderTable.folderExists(GalleryActivity.this, FOLDER_ID_DOWNLOADS)) {
                                long time = System.currentTimeMillis();
                                Folder downloadsFolder = new Folder(FOLDER_ID_DOWNLOADS, 0, time,
                                        getString(R.string.folder_name_downloads));
                                FolderTable.insert(GalleryActivity.this, downloadsFolder);
                            }

                            int drawingId = DrawingTable.generateNewDrawingId(GalleryActivity.this);

                            List<FirebaseActionData> actions = cloudDrawing.getActions();
                            // A null action list leaves the drawing with no actions. Pages are not
                            // null-checked and are iterated directly.
                            if (actions != null) {
                                for (FirebaseActionData a : actions) {
                                    Action action = SerializationHelper.getInstance()
                                            .convertJsonToAction(a.getSer());
                                    action.setOrder(a.getNum());
                                    action.setDrawingId(drawingId);
                                    // Each action gets a new random id. Its order comes from the
                                    // cloud record and its drawing id from the new local drawing.
                                    action.setId(UUID.randomUUID().toString());
                                    ActionTable.insert(GalleryActivity.this, action);
                                }
                            }

                            for (Page page : cloudDrawing.getPages()) {
                                page.setDrawingId(drawingId);
                                PageTable.insert(GalleryActivity.this, page);
                            }

                            Drawing drawing = new Drawing();
                            drawing.setId(drawingId);
                            long time = System.currentTimeMillis();
                            drawing.setLastModified(time);
                            drawing.setCreatedDate(time);
                            drawing.setFolderId(FOLDER_ID_DOWNLOADS);
                            drawing.setSerializedDisplayMetrics(cloudDrawing.getDisplayMetrics());
                            drawing.setName(cloudDrawing.getName());
                            DrawingTable.insert(GalleryActivity.this, drawing);

                            try {
                                Bitmap drawingImageBitmap = Glide.with(GalleryActivity.this)
                                        .using(new FirebaseImageLoader())
                                        .load(FirebaseCloudUtility.getInstance()
                                                .getImageReference(meta.getCloudDrawingThumbnailUri()))
                                        .asBitmap()
                                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                        .get();

                                // The main thumbnail is stored in STORAGE as Drawing_<id>, the
                                // same name onCopy uses for the destination image of a copy.
                                FileUtility.getInstance().storeImage(drawingImageBitmap, "Drawing_" +
                                        drawingId, FileUtility.FilePathType.STORAGE);

                                // Page thumbnail references arrive as a JSON map from page key to
                                // storage reference. Each image is stored in PAGES as
                                // <drawingId>_<key>.
                                Type type = new TypeToken<Map<String, String>>() {}.getType();
                                Map<String, String> uriMap = new Gson().fromJson(
                                        meta.getSerializedPageThumbnailUris(), type);

                                for (Map.Entry<String, String> entry : uriMap.entrySet()) {
                                    Bitmap pageImageBitmap = Glide.with(GalleryActivity.this)
                                            .using(new FirebaseImageLoader())
                                            .load(FirebaseCloudUtility.getInstance()
                                                    .getImageReference(entry.getValue()))
                                            .asBitmap()
                                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                            .get();

                                    FileUtility.getInstance().storeImage(pageImageBitmap,
                                            drawingId + "_" + entry.getKey(),
                                            FileUtility.FilePathType.PAGES);
                                }
                            } catch (InterruptedException | ExecutionException exc) {
                                AnalyticsUtils.logError("Download thumbnail from cloud", exc);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            dismissProgressDialog();
                            Snackbar.make(findViewById(android.R.id.content),
                                    R.string.message_drawing_downloaded, Snackbar.LENGTH_SHORT).show();
                        }
                    }.execute();
                }

                @Override
                public void failure(Exception exception) {
                    AnalyticsUtils.logError("Download drawing from cloud", exception);
                }
            });
        }
    }

    @Override
    public void onCloudDrawingDelete(final FirebaseCloudDrawingMeta meta) {
        if (NetworkUtil.getConnectivityStatus(this) == NetworkUtil.NetworkType.NOT_CONNECTED) {
            Snackbar.make(findViewById(android.R.id.content),
                    R.string.warning_cloud_delete_no_internet, Snackbar.LENGTH_SHORT).show();
        } else {
            // The dialog receives the meta id, drawing id, thumbnail reference and serialized page
            // references, and hands them back through onDeleteCloudDrawing once confirmed.
            DeleteCloudDrawingDialog d = DeleteCloudDrawingDialog.newInstance(
                    meta.getId(), meta.getCloudDrawingId(), meta.getCloudDrawingThumbnailUri(),
                    meta.getSerializedPageThumbnailUris());
            d.show(getSupportFragmentManager(), DeleteCloudDrawingDialog.class.getSimpleName());
        }
    }

    @Override
    public void onJoin(final String sessionCode, final String subscriberName,
                       final boolean isLocal) {
        prepareJoin(sessionCode, subscriberName, isLocal);
    }

    @Override
    public void onRename(int position) {
        // Opens the rename dialog with the item's current name and type. The position travels with
        // it and comes back to onRenameGalleryItem.
        GalleryItem item = mGalleryAdapter.getItem(position);
        if (item.isFolder()) {
            Folder folder = (Folder) item.getObject();
            RenameGalleryItemDialog.newInstance(position, folder.getName(), GalleryItemType.FOLDER)
                    .show(getSupportFragmentManager(),
                            RenameGalleryItemDialog.class.getSimpleName());
        } else if (item.isScreenRecording()) {
            ScreenRecording recording = (ScreenRecording) item.getObject();
            RenameGalleryItemDialog.newInstance(position, recording.getName(), GalleryItemType.RECORDING)
                    .show(getSupportFragmentManager(),
                            RenameGalleryItemDialog.class.getSimpleName());
        } else {
            Drawing drawing = (Drawing) item.getObject();
            RenameGalleryItemDialog.newInstance(position, drawing.getName(),
                    GalleryItemType.DRAWING).show(getSupportFragmentManager(),
                    RenameGalleryItemDialog.class.getSimpleName());
        }
    }

    @Override
    public void onCopy(int position) {
        // Duplicates in the background. A recording's video is copied to a file named after it
        // plus a random UUID and .mp4, and a new row is inserted with a new id, a copy name and
        // the current time. A drawing gets a new id and name, and its actions, participants when
        // filtering is on, pages and images are copied. The adapter's own object is changed, so
        // the grid reloads afterwards.
        new AsyncTask<GalleryItem, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected Void doInBackground(GalleryItem... galleryItems) {
                GalleryItem item = galleryItems[0];
                Object object = item.getObject();
                if (object instanceof ScreenRecording) {
                    ScreenRecording recording = (ScreenRecording) object;
                    File rootFile = FileUtility.getInstance().getRootDir(
                            FileUtility.FilePathType.VIDEOS);
                    String copySuffix = recording.getName() + UUID.randomUUID() + ".mp4";

                    File sourceFile = new File(rootFile, recording.getVideoFileName());
                    File destinationFile = new File(rootFile, copySuffix);
                    FileUtility.getInstance().copyFile(sourceFile, destinationFile);

                    recording.setId(RecordingTable.generateNewRecordingId(GalleryActivity.this));
                    recording.setName(String.format(getString(R.string.copied_item_name), recording.getName()));
                    recording.setCreatedDate(System.currentTimeMillis());
                    recording.setVideoFileName(copySuffix);
                    RecordingTable.insert(GalleryActivity.this, recording);
                } else {
                    Drawing drawing = (Drawing) object;
                    List<Action> actions = ActionTable.getActions(GalleryActivity.this,
                            drawing.getId());
                    List<Page> pages = PageTable.getPages(GalleryActivity.this, drawing.getId());

                    // The source id is kept before setId overwrites it, because the participant,
                    // page file and image lookups below need the original.
                    int sourceDrawingId = drawing.getId();
                    int drawingId = DrawingTable.generateNewDrawingId(GalleryActivity.this);

                    drawing.setId(drawingId);
                    drawing.setName(String.format(getString(R.string.copied_item_name), drawing.getName()));
                    drawing.setCreatedDate(System.currentTimeMillis());
                    DrawingTable.insert(GalleryActivity.this, drawing);

                    for (Action action : actions) {
                        action.setDrawingId(drawingId);
                        action.setId(UUID.randomUUID().toString());
                        ActionTable.insert(GalleryActivity.this, action);
                    }

                    // Participant rows are copied only for drawings with filtering enabled, each
                    // moved to the new drawing id.
                    if (drawing.isFilteringEnabled()) {
                        List<ParticipantData> participantDataList = ParticipantTable.getParticipants(
                                GalleryActivity.this, sourceDrawingId);
                        for (ParticipantData participantData : participantDataList) {
                            participantData.setDrawingId(drawingId);
                            ParticipantTable.insert(GalleryActivity.this, participantData);
                        }
                    }

                    File rootDir = FileUtility.getInstance().getRootDir(
                            FileUtility.FilePathType.PAGES);

                    for (Page page : pages) {
                        page.setDrawingId(drawingId);
                        PageTable.insert(GalleryActivity.this, page);

                        // Page images follow the <drawingId>_<page>.png pattern used by
                        // deleteDrawing, so the copy gets its own files under the new id.
                        File src = new File(rootDir, sourceDrawingId + "_" + page.getNumber() + ".png");
                        File dst = new File(rootDir, drawingId + "_" + page.getNumber() + ".png");
                        FileUtility.getInstance().copyFile(src, dst);
                    }

                    rootDir = FileUtility.getInstance().getRootDir(FileUtility.FilePathType.STORAGE);
                    File imageFileSrc = FileUtility.getInstance().getImageFileById(sourceDrawingId, FileUtility.FilePathType.STORAGE);
                    File imageFileDst = new File(rootDir, "Drawing_" + drawingId + ".png");

                    FileUtility.getInstance().copyFile(imageFileSrc, imageFileDst);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                dismissProgressDialog();
                updateGallery();
            }
        }.execute(mGalleryAdapter.getItem(position));
    }

    @Override
    public void onSelect(int position, GalleryAdapter.ItemSelectedMode mode) {
        // Entering move mode with nothing selected recolours the toolbar. With an item already
        // selected, the old selection is cleared and the toolbar keeps its move look.
        if (mode == GalleryAdapter.ItemSelectedMode.SELECTED_TO_MOVE) {
            if (mGalleryAdapter.getSelectedItem() == null) {
                updateToolbarBySelectedMode(mode);
            } else {
                mGalleryAdapter.resetSelectedItem();
            }
        }

        mGalleryAdapter.selectItem(position, mode);
    }

    @Override
    public void onShare(int drawingId) {
        // Debounced through isDoubleClicked. The stored image is shared through the same
        // FileProvider authority used for videos.
        if (!isDoubleClicked()) {
            AnalyticsUtils.logEvent("Share", "Item type", "Drawing");

            File imageFile = FileUtility.getInstance().getImageFileById(drawingId,
                    FileUtility.FilePathType.STORAGE);
            Uri uri = FileProvider.getUriForFile(this, "com.zalrorex.liveboard.fileProvider",
                    imageFile);
            UiUtils.shareImage(this, uri);
        }
    }

    @Override
    public void onShareRecording(int position) {
        if (!isDoubleClicked()) {
            AnalyticsUtils.logEvent("Share", "Item type", "Screen recording");

            GalleryItem item = mGalleryAdapter.getItem(position);
            File videoFile = new File(FileUtility.getInstance().getRootDir(
                    FileUtility.FilePathType.VIDEOS), (
                    (ScreenRecording) item.getObject()).getVideoFileName());
            Uri uri = FileProvider.getUriForFile(this,
                    "com.zalrorex.liveboard.fileProvider", videoFile);

            UiUtils.shareVideo(this, uri);
        }
    }

    @Override
    public void onExport(Drawing drawing) {
        // Debounced. Without the storage permission the drawing is remembered and the prompt's
        // result opens the export dialog. With it, the dialog opens at once.
        if (!isDoubleClicked()) {
            if (!PermissionUtils.ensurePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    PERMISSION_REQUEST_EXPORT)) {
                mPermissionRequestDrawing = drawing;
            } else {
                ExportDrawingDialog exportDrawingDialog = ExportDrawingDialog
                        .newInstance(drawing.getId());
                exportDrawingDialog.show(getSupportFragmentManager(),
                        ExportDrawingDialog.class.getSimpleName());
            }
        }
    }

    @Override
    public void onDelete(int position) {
        // Empty folders are deleted at once and non-empty ones ask first. Recordings always ask. A
        // drawing is soft-deleted through delete unless it is the drawing the broadcast service is
        // on, in which case nothing happens.
        GalleryItem item = mGalleryAdapter.getItem(position);
        if (item.isFolder()) {
            Folder folder = (Folder) item.getObject();
            if (FolderTable.isEmptyFolder(this, folder.getId())) {
                onDeleteFolder(folder.getId(), position);
            } else {
                DeleteFolderDialog.newInstance(folder.getId(), position)
                        .show(getSupportFragmentManager(),
                                DeleteFolderDialog.class.getSimpleName());
            }
        } else if (item.isScreenRecording()) {
            AnalyticsUtils.logEvent("Delete", "Item type", "Screen recording");

            DeleteRecordingDialog.newInstance(position).show(getSupportFragmentManager(),
                    DeleteCloudDrawingDialog.class.getSimpleName());
        } else {
            Drawing drawing = (Drawing) item.getObject();
            if (mBroadcastService.getDrawingId() != drawing.getId()) {
                AnalyticsUtils.logEvent("Delete", "Item type", "Drawing");
                delete(position);
            }
        }
    }

    @Override
    public void onRenameGalleryItem(int itemPosition, String name) {
        // The adapter's object is renamed and saved to its table. Under name sort the whole grid
        // reloads because the item may move; under other sorts only its cell is redrawn.
        GalleryItem item = mGalleryAdapter.getItem(itemPosition);
        if (item.isFolder()) {
            Folder folder = (Folder) item.getObject();
            folder.setName(name);
            FolderTable.update(this, folder.getId(), folder);
        } else if (item.isScreenRecording()) {
            ScreenRecording recording = (ScreenRecording) item.getObject();
            recording.setName(name);
            RecordingTable.update(this, recording.getId(), recording);
        } else {
            Drawing drawing = (Drawing) item.getObject();
            drawing.setName(name);
            DrawingTable.update(this, drawing.getId(), drawing);
        }

        if (Preferences.SORT_TYPE.get(this, SORTED_BY_OLDEST).equals(SORTED_BY_NAME)) {
            updateGallery();
        } else {
            mGalleryAdapter.notifyItemChanged(itemPosition);
        }
    }

    @Override
    public void onCreateDrawing(String subjectName, String grade) {
        // Same steps as onNewDrawing, plus subject and grade, set before the row is inserted.
        int drawingId = DrawingTable.generateNewDrawingId(this);

        Drawing drawing = createDrawing(this, drawingId, mFolderId);
        drawing.setSubject(subjectName);
        drawing.setGrade(grade);
        DrawingTable.insert(this, drawing);
        // create a default page
        insertDefaultPage(drawing.getId());

        startBoardActivity(drawingId);
    }

    @Override
    public void onEditDrawing(int drawingId, String subjectName, String grade) {
        // The drawing is found by id in the adapter and updated there and in the table. Under name
        // sort the grid reloads; otherwise only the cell is redrawn.
        int position = mGalleryAdapter.getPosition(drawingId);
        GalleryItem item = mGalleryAdapter.getItem(position);
        Drawing drawing = (Drawing) item.getObject();
        drawing.setSubject(subjectName);
        drawing.setGrade(grade);
        DrawingTable.update(this, drawingId, drawing);


        if (Preferences.SORT_TYPE.get(this, SORTED_BY_OLDEST).equals(SORTED_BY_NAME)) {
            updateGallery();
        } else {
            mGalleryAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onCreateFolderName(String folderName) {
        // The new folder's parent is the folder now on screen. Its id and table depend on the
        // mode, and only that mode's items are reloaded.
        if (recordingsShown()) {
            int folderId = RecordingFolderTable.generateNewFolderId(this);
            Folder folder = new Folder(folderId, mFolderId, System.currentTimeMillis(), folderName);
            RecordingFolderTable.insert(this, folder);
            mGalleryAdapter.updateRecordingItems(mFolderId);
        } else {
            int folderId = FolderTable.generateNewFolderId(this);
            Folder folder = new Folder(folderId, mFolderId, System.currentTimeMillis(), folderName);
            FolderTable.insert(this, folder);
            mGalleryAdapter.updateItems(mFolderId);
        }
    }

    @Override
    public void onDeleteFolder(int folderId, int folderPosition) {
        // Removes the folder tree from the table of the current mode, then drops the folder cell
        // at its position without reloading.
        if (recordingsShown()) {
            deleteRecordingsFolder(folderId);
        } else {
            deleteFolder(folderId);
        }
        mGalleryAdapter.removeItem(folderPosition);
    }

    @Override
    public void onDeleteRecording(int position) {
        ScreenRecording recording = (ScreenRecording)
                mGalleryAdapter.getItem(position).getObject();
        // The file and row go first; the adapter cell is removed afterwards by the same position.
        deleteRecording(recording);
        mGalleryAdapter.removeItem(position);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // A granted location permission restarts a local join with an empty code and the
            // user's name, or the guest name as default. A denial does nothing.
            case PERMISSION_REQUEST_COARSE_LOCATION:
                if (grantResults.length > 0 && PermissionUtils.checkPermissionGranted(grantResults[0])) {
                    prepareJoin("", Preferences.getUserFullName(this,
                            getString(R.string.default_guest_name)), true);
                }
                break;
            case PERMISSION_REQUEST_EXPORT:
                if (grantResults.length > 0 && PermissionUtils.checkPermissionGranted(grantResults[0])) {
                    // The export dialog is added with commitAllowingStateLoss, which lets the
                    // transaction go through even if the activity's state has already been saved.
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(ExportDrawingDialog.newInstance(mPermissionRequestDrawing.getId()),
                            ExportDrawingDialog.class.getSimpleName());
                    transaction.commitAllowingStateLoss();
                    mPermissionRequestDrawing = null;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onExportImage(final int drawingId) {
        // The drawing is looked up in the adapter by id. The name dialog opens with the drawing
        // name and the cursor at its end.
        final int position = mGalleryAdapter.getPosition(drawingId);
        final Drawing drawing = (Drawing) mGalleryAdapter.getItem(position).getObject();

        AnalyticsUtils.logEvent("Export");

        final File imageFile = FileUtility.getInstance().getImageFileById(drawing.getId(),
                FileUtility.FilePathType.STORAGE);

        final EditText editText = new EditText(this);
        editText.setText(drawing.getName());
        editText.setSelection(editText.getText().length());

        final AlertDialog exportDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.export_add_image_name)
                .setView(editText)
                .setPositiveButton(R.string.dialog_button_yes, null)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .show();

        // The positive button gets its own listener after show. An existing file name asks before
        // replacing, an empty name shows an error toast, and any other name exports. The name
        // dialog then closes in every case.
        exportDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String fileName = editText.getText().toString();

                if (FileUtility.getInstance().fileExists(fileName, FileUtility.FilePathType.GALLERY)) {
                    AlertDialog.Builder b = new AlertDialog.Builder(GalleryActivity.this);
                    b.setTitle(R.string.export_replace_image);
                    b.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            export(fileName, imageFile);
                        }
                    });
                    b.setNegativeButton(R.string.dialog_button_cancel, null);
                    b.show();
                } else if (fileName.isEmpty()) {
                    Toast.makeText(GalleryActivity.this, R.string.error_invalid_file_name,
                            Toast.LENGTH_SHORT).show();
                } else {
                    export(fileName, imageFile);
                }

                exportDialog.dismiss();
            }
        });
    }

    @Override
    public void onExportDrawing(final int drawingId) {
        // The drawing is read from the adapter on the UI thread in onPreExecute, written in the
        // background to DRAWINGS, and its path is shown in a snackbar afterwards.
        new AsyncTask<Void, Void, Void>() {
            Drawing drawing;
            File file;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                int position = mGalleryAdapter.getPosition(drawingId);
                drawing = (Drawing) mGalleryAdapter.getItem(position).getObject();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                file = writeDrawingFile(drawing,
                        FileUtility.FilePathType.DRAWINGS);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                String fileLocation = String.format(getString(R.string.message_export_file), file.getPath());
                Snackbar.make(findViewById(android.R.id.content), fileLocation, Snackbar.LENGTH_LONG).show();
            }
        }.execute();
    }

    @Override
    public void onNotify() {
        // Shows the empty hint when the adapter has no items. Otherwise the hint is hidden only if
        // it was visible.
        if (mGalleryAdapter.getItemCount() == 0) {
            mEmptyGalleryHint.setVisibility(View.VISIBLE);
        } else if (mEmptyGalleryHint.getVisibility() == View.VISIBLE) {
            mEmptyGalleryHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestInitialData() {
        mBroadcastService.requestInitialData();
    }

    @Override
    public void onCancelPassCode() {
        mBroadcastService.stop("stopped");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10:
                if (resultCode == RESULT_OK) {
                    // After the profile screen returns OK, the photo is reloaded only when it
                    // changed. The name is always taken from the result, and the Firebase name
                    // sync is run again.
                    if (data.getBooleanExtra("profileImageChanged", false)) {
                        File imageFile = new File(FileUtility.getInstance()
                                .getRootDir(FileUtility.FilePathType.PROFILE), "profile.png");
                        loadProfileImage(imageFile.exists() ? Uri.fromFile(imageFile) : null);
                    }

                    mUserName.setText(data.getStringExtra("username"));
                    updateUserDataInFirebaseIfNeeded();
                }
                break;
            case 20:
                // The file kept in mSharedFile is deleted whatever the result code.
                if (mSharedFile != null) {
                    mSharedFile.delete();
                }

                break;
            case 30:
                if (resultCode == Activity.RESULT_OK) {
                    // A picked drawing file is imported from the root folder. The result path
                    // comes from the "result_file_path" extra.
                    goToRootFolder();

                    String filePath = data.getStringExtra("result_file_path");
                    convertDrawingFileAndStartBoard(filePath);
                }
                break;
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // On OK the grid and badges are refreshed. Whatever the result, a blank header
                    // is filled from preferences: the name and photo when a name is stored, and
                    // the email and sign-out label when signed in.
                    updateGallery();
                    updateBroadcastViews();
                }

                if (!Preferences.getUserFullName(this, "").isEmpty() && mUserName.getText().toString().isEmpty()) {
                    mUserName.setText(Preferences.getUserFullName(this, ""));

                    File imageFile = new File(FileUtility.getInstance()
                            .getRootDir(FileUtility.FilePathType.PROFILE), "profile.png");
                    loadProfileImage(imageFile.exists() ? Uri.fromFile(imageFile) : null);
                }

                if (isSignedInWithGoogle() && mUserEmail.getText().toString().isEmpty()) {
                    mNavigationView.getMenu().findItem(R.id.action_google_sign_in).setTitle(R.string.action_google_sign_out);
                    mUserEmail.setText(Preferences.USER_EMAIL.get(this, ""));
                }

                break;
        }
    }

    /**
     * Reloads from the table of the checked mode. In cloud mode neither item is checked, so
     * nothing is reloaded.
     */
    private void updateGallery() {
        if (mNavigationView.getMenu().findItem(R.id.action_gallery).isChecked()) {
            mGalleryAdapter.updateItems(mFolderId);
        } else if (mNavigationView.getMenu().findItem(R.id.action_recordings).isChecked()) {
            mGalleryAdapter.updateRecordingItems(mFolderId);
        }
    }

    /**
     * Loads every user, then every drawing meta, and makes one CloudFolder per user with at least
     * one upload. A folder's created time is the upload time of its first meta in the loaded
     * order. Folders are appended, sorted with the user's own first and shown. On first entry the
     * toolbar, FAB and drawer checks switch to cloud mode. Either failure only closes the progress
     * dialog.
     */
    private void updateCloud() {
        showProgressDialog();

        FirebaseCloudUtility.getInstance().loadUsers(new AsyncCallback<List<ArmboardUserData>>() {
            @Override
            public void success(final List<ArmboardUserData> usersData) {
                FirebaseCloudUtility.getInstance().loadDrawingsMeta(new AsyncCallback<List<FirebaseCloudDrawingMeta>>() {
                    @Override
                    public void success(List<FirebaseCloudDrawingMeta> drawingsMeta) {
                        for (ArmboardUserData userData : usersData) {
                            CloudFolder folder = new CloudFolder();
                            // The signed-in user's own folder gets the "my uploads" name. Others
                            // are named by first and last name joined with a space.
                            folder.setName(TextUtils.equals(userData.getUserId(),
                                    Preferences.USER_ID.get(GalleryActivity.this, ""))
                                    ? getString(R.string.folder_name_my_uploads)
                                    : userData.getFirstName() + " " + userData.getLastName());
                            folder.setUserId(userData.getUserId());

                            List<FirebaseCloudDrawingMeta> drawingsMetaToShow = new ArrayList<>();
                            for (FirebaseCloudDrawingMeta drawingMeta : drawingsMeta) {
                                if (TextUtils.equals(drawingMeta.getUserId(), folder.getUserId())) {
                                    drawingsMetaToShow.add(drawingMeta);
                                }
                            }

                            // Users with no uploads get no folder.
                            if (!drawingsMetaToShow.isEmpty()) {
                                folder.setCloudDrawingMetas(drawingsMetaToShow);
                                folder.setCreatedTime(drawingsMetaToShow.get(0).getUploadedTime());
                                mCloudFolders.add(folder);
                            }
                        }

                        String sortType = Preferences.SORT_TYPE.get(GalleryActivity.this, SORTED_BY_OLDEST);
                        sortFoldersWithUserFolderFirst(sortType);

                        List<GalleryItem> items = convertToGalleryItems(mCloudFolders.toArray());

                        mGalleryAdapter.updateItems(items);

                        // The mode switch runs only when cloud is not yet checked. A refresh
                        // inside cloud mode only replaces the items.
                        if (!mNavigationView.getMenu().findItem(R.id.action_cloud).isChecked()) {
                            if (mFolderId != 0) {
                                DrawerArrowDrawable drawerArrow = (DrawerArrowDrawable)
                                        mGalleryToolbar.getNavigationIcon();
                                AnimationHelper.animateDrawerIcon(drawerArrow, false);
                            }

                            mEmptyGalleryHint.setText(R.string.empty_gallery_hint);
                            mGalleryToolbar.setTitle(R.string.cloud_title);
                            mGalleryToolbar.getMenu().findItem(R.id.action_refresh_cloud).setVisible(true);

                            if (mButtonNewDrawing.isEnabled()) {
                                mButtonNewDrawing.setEnabled(false);
                                mButtonNewDrawing.animate().scaleX(0).scaleY(0);
                            }

                            mNavigationView.getMenu().findItem(R.id.action_recordings).setChecked(false);
                            mNavigationView.getMenu().findItem(R.id.action_gallery).setChecked(false);
                            mNavigationView.getMenu().findItem(R.id.action_cloud).setChecked(true);
                        }

                        dismissProgressDialog();
                    }

                    @Override
                    public void failure(Exception e) {
                        dismissProgressDialog();
                    }
                });
            }

            @Override
            public void failure(Exception e) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Recordings mode is read from the drawer item's checked state. Several handlers use it to
     * pick between the drawing and recording tables.
     */
    private boolean recordingsShown() {
        return mNavigationView.getMenu().findItem(R.id.action_recordings).isChecked();
    }

    /**
     * Only signed-in users with a stored USER_ID have their first and last name sent for an
     * update.
     */
    private void updateUserDataInFirebaseIfNeeded() {
        if (isSignedInWithGoogle()) {
            String deviceId = Preferences.USER_ID.get(this, null);
            if (deviceId != null) {
                FirebaseDatabaseUtility.updateUserNameIfNeeded(deviceId,
                        Preferences.USER_NAME.get(this, ""),
                        Preferences.USER_LAST_NAME.get(this, ""));
            }
        }
    }

    public enum UserStatus {TEACHER, STUDENT}

    /**
     * Sends discovery events to the endpoint list dialog it was built with, and shows that dialog
     * when the first endpoint is found. Failures are posted to the UI thread before any view or
     * dialog is touched.
     */
    private class LocalDiscoveryListener implements DiscoveryListener {
        private EndpointListDialog mEndpointListDialog;

        public LocalDiscoveryListener(EndpointListDialog endpointListDialog) {
            mEndpointListDialog = endpointListDialog;
        }

        @Override
        public void onDiscoverySuccess() {

        }

        @Override
        public void onDiscoveryFailure(final Object message) {
            GalleryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    // A ConnectionResult goes to the shared Google API failure handler. Known
                    // strings map to toasts or the hotspot dialog, and any other value only closes
                    // the progress dialog.
                    if (message instanceof ConnectionResult) {
                        handleGoogleApiConnectionFailure((ConnectionResult)
                                message, mBroadcastService);
                    } else if ("wifiDisabled".equals(message)) {
                        Toast.makeText(GalleryActivity.this, R.string.message_wifi_disabled, Toast.LENGTH_SHORT).show();
                    } else if ("noPublisherFound".equals(message)) {
                        Toast.makeText(GalleryActivity.this, R.string.message_no_publisher_found, Toast.LENGTH_SHORT).show();
                    } else if ("disableHotpot".equals(message)) {
                        showDisableHotspotDialog();
                    }
                }
            });
        }

        @Override
        public void onEndpointFound(EndpointData endpointData) {
            if (!mEndpointListDialog.isAdded()) showDialog();
            mEndpointListDialog.addEndpoint(endpointData);
        }

        @Override
        public void onEndpointLost(String endpointId) {
            mEndpointListDialog.removeEndpoint(endpointId);
        }

        /**
         * executePendingTransactions adds the dialog at once, so isAdded is already true for the
         * next endpoint and the dialog is not shown twice.
         */
        private void showDialog() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            mEndpointListDialog.show(fragmentManager, EndpointListDialog.class.getSimpleName());
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onDialogCanceled() {
        // Closing the endpoint list closes the progress dialog and stops discovery.
        stopDiscovery();
    }

    private void stopDiscovery() {
        dismissProgressDialog();
        mDiscoveryManager.stopDiscovery();
    }

    @Override
    public void onEndpointSelected(EndpointData endpointData) {
        // A null selection is ignored. Otherwise the connection starts with the endpoint's network
        // type, and discovery then stops.
        if (endpointData != null) {
            connectToEndpoint(endpointData, mDiscoveryManager
                    .getNetworkTypeByEndpointId(endpointData.getEndpointId()));
            mDiscoveryManager.stopDiscovery();
        }
    }

    @Override
    public void onHotspotDisableSelected() {
        // The hotspot is turned off, then discovery restarts behind a progress dialog.
        mDiscoveryManager.disableHotspot();
        showProgressDialog();
        startDiscovery();
    }

    @Override
    public void onHotspotDialogCanceled() {
        stopDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery is stopped when the activity is destroyed, so the manager does not keep
        // running for a destroyed screen.
        mDiscoveryManager.stopDiscovery();
    }

    @Override
    public void onDeleteCloudDrawing(final String metaId, final String cloudDrawingId,
                                     final String cloudDrawingThumbnailUri, final String serializedPageThumbnailUris) {
        AnalyticsUtils.logEvent("Delete drawing from cloud");

        // On success the meta's adapter position removes both the cell and the same index in
        // mCloudDrawingMetas. The two lists only stay in step while the grid shows
        // mCloudDrawingMetas in its own order.
        FirebaseCloudUtility.getInstance().deleteCloudDrawing(metaId, cloudDrawingId,
                cloudDrawingThumbnailUri, serializedPageThumbnailUris, new AsyncCallback<Void>() {
                    @Override
                    public void success(Void data) {
                        int index = mGalleryAdapter.getPosition(metaId);
                        mGalleryAdapter.removeItem(index);
                        mCloudDrawingMetas.remove(index);
                    }

                    @Override
                    public void failure(Exception e) {
                        AnalyticsUtils.logError("Delete drawing from cloud", e);
                    }
                });
    }

    @Override
    protected void signOut() {
        super.signOut();
        // Signing out while in cloud mode moves the screen back to the local gallery.
        if (mNavigationView.getMenu().findItem(R.id.action_cloud).isChecked()) {
            switchToGallery();
        }
    }

    /**
     * Resets to the local gallery root. It sets the title, FAB icon and enabled state, and the
     * drawer checks, and turns the arrow back when it was shown. Cloud state is cleared and the
     * grid reloads. The checks are set before updateGallery, which reads them to choose the table.
     */
    private void switchToGallery() {
        AnalyticsUtils.logEvent("Enter gallery");

        mEmptyGalleryHint.setText(R.string.empty_gallery_hint);
        mGalleryToolbar.setTitle(R.string.gallery_title);
        mGalleryToolbar.getMenu().findItem(R.id.action_refresh_cloud).setVisible(false);
        mButtonNewDrawing.setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.ic_new_drawing_closed));

        if (!mButtonNewDrawing.isEnabled()) {
            mButtonNewDrawing.setEnabled(true);
            mButtonNewDrawing.animate().scaleX(1).scaleY(1);
        }

        mNavigationView.getMenu().findItem(R.id.action_recordings).setChecked(false);
        mNavigationView.getMenu().findItem(R.id.action_cloud).setChecked(false);
        mNavigationView.getMenu().findItem(R.id.action_gallery).setChecked(true);

        if (mCloudDrawingsShown || mFolderId != 0) {
            DrawerArrowDrawable drawerArrow = (DrawerArrowDrawable)
                    mGalleryToolbar.getNavigationIcon();
            AnimationHelper.animateDrawerIcon(drawerArrow, false);
            mCloudDrawingsShown = false;
            mCloudDrawingMetas = null;
        }

        mCloudFolders.clear();
        mFolderId = 0;

        updateGallery();
    }

    /**
     * Same reset as switchToGallery, but for recordings. The FAB shows the new-folder icon,
     * because its click creates a folder in this mode.
     */
    private void switchToRecordings() {
        AnalyticsUtils.logEvent("Enter recordings");

        mEmptyGalleryHint.setText(R.string.no_recordings_hint);
        mGalleryToolbar.setTitle(R.string.recordings_title);
        mGalleryToolbar.getMenu().findItem(R.id.action_refresh_cloud).setVisible(false);
        mButtonNewDrawing.setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.ic_create_new_folder));

        if (!mButtonNewDrawing.isEnabled()) {
            mButtonNewDrawing.setEnabled(true);
            mButtonNewDrawing.animate().scaleX(1).scaleY(1);
        }

        mNavigationView.getMenu().findItem(R.id.action_cloud).setChecked(false);
        mNavigationView.getMenu().findItem(R.id.action_gallery).setChecked(false);
        mNavigationView.getMenu().findItem(R.id.action_recordings).setChecked(true);

        if (mCloudDrawingsShown || mFolderId != 0) {
            DrawerArrowDrawable drawerArrow = (DrawerArrowDrawable)
                    mGalleryToolbar.getNavigationIcon();
            AnimationHelper.animateDrawerIcon(drawerArrow, false);
            mCloudDrawingsShown = false;
            mCloudDrawingMetas = null;
        }

        mCloudFolders.clear();
        mFolderId = 0;

        updateGallery();
    }

    public enum GalleryItemType {DRAWING, FOLDER, RECORDING}

}
