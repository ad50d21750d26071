/*
 * Feeds a RecyclerView with a mixed gallery of local drawings, folders, screen recordings, cloud
 * folders and cloud drawing metadata. It picks one of five view types per item and one holder
 * class per layout. The list is filled from the local tables (updateItems by folder id for
 * drawings, updateRecordingItems for recordings), with folders placed before their contents, or by
 * handing in a ready list; list and selection changes end by calling the OnNotifyListener. Toolbar
 * menus on the holders forward actions to OnItemMenuClickListener using the holder's position at
 * click time. Two pieces of shared state shape binding: the selected item, which shows a selection
 * overlay, and the active service with its drawing id, which marks the drawing being published or
 * received.
 */
package com.zalrorex.liveboard.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.data.CloudFolder;
import com.zalrorex.liveboard.data.Drawing;
import com.zalrorex.liveboard.data.Folder;
import com.zalrorex.liveboard.data.GalleryItem;
import com.zalrorex.liveboard.data.ScreenRecording;
import com.zalrorex.liveboard.db.DrawingTable;
import com.zalrorex.liveboard.db.FolderTable;
import com.zalrorex.liveboard.db.RecordingFolderTable;
import com.zalrorex.liveboard.db.RecordingTable;
import com.zalrorex.liveboard.network.data.FirebaseCloudDrawingMeta;
import com.zalrorex.liveboard.network.firebase.FirebaseCloudUtility;
import com.zalrorex.liveboard.util.DisplayMetricUtils;
import com.zalrorex.liveboard.util.FileUtility;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.widget.AspectRatioImageView;
import com.zalrorex.liveboard.widget.GalleryItemOverlay;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.support.v7.widget.RecyclerView.NO_POSITION;

/**
 * Uses the base ViewHolder type, so onBindViewHolder casts each holder to the concrete class that
 * onCreateViewHolder built for the same view type.
 */
public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * DateFormat.getInstance() gives a short date-and-time style in the default locale. Because
     * the field is static, one instance is shared by every bind of every adapter.
     */
    private static final DateFormat FORMATTER = DateFormat.getInstance();

    /**
     * View type codes returned by getItemViewType. onCreateViewHolder and onBindViewHolder both
     * switch on them and throw IllegalArgumentException for any other value.
     */
    private static final int VIEW_TYPE_DRAWING = 1,
                             VIEW_TYPE_FOLDER  = 2,
                             VIEW_TYPE_CLOUD_FOLDER = 3,
                             VIEW_TYPE_CLOUD_DRAWING = 4,
                             VIEW_TYPE_RECORDING = 5;

    /**
     * Set on the root view of drawing, folder, cloud folder and recording items, but not on cloud
     * drawing items. It receives the clicked view, not a position.
     */
    private final View.OnClickListener mOnClickListener;
    private OnItemMenuClickListener mItemMenuClickListener;
    private LayoutInflater mInflater;

    /**
     * Together with mCurrentDrawingId, decides which drawing row gets the coloured overlay. It
     * starts as NONE, and mCurrentDrawingId keeps Java's default of 0 until setServiceState runs.
     */
    private ActiveService mActiveService;
    private int mCurrentDrawingId;

    /**
     * Held as the item itself rather than its position, so inserts and removals don't shift the
     * selection. Bind compares ids against it. It is null while nothing is selected, as is
     * mItemSelectedMode.
     */
    private GalleryItem mSelectedItem;
    private ItemSelectedMode mItemSelectedMode;

    private OnNotifyListener mNotifyListener;

    /**
     * Replaced wholesale by updateItems(List), and cleared and refilled in place by the two
     * table-backed update methods. Every position passed to getItem indexes into it.
     */
    private List<GalleryItem> mGalleryItemList;

    /**
     * Target size for thumbnails and for the aspect ratio of every image view; fixed at
     * construction.
     */
    private int mItemWidth, mItemHeight;

    /**
     * Directory that recording video file names are resolved against when building previews. It is
     * read once here, so a later change of the root isn't seen by this adapter.
     */
    private File mVideosRootDir;

    private final Context mContext;

    public GalleryAdapter(final Activity context, View.OnClickListener onClickListener,
                          OnItemMenuClickListener itemMenuClickListener, OnNotifyListener notifyListener) {
        mGalleryItemList = new ArrayList<>();
        mActiveService = ActiveService.NONE;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mOnClickListener = onClickListener;
        mItemMenuClickListener = itemMenuClickListener;
        mNotifyListener = notifyListener;
        // Width and height swap with orientation. In landscape the item is menu-item width by
        // menu-item height; in portrait the two utility values trade places. With utility values
        // of 300 wide and 200 high, a landscape item is 300 by 200 and a portrait item 200 by 300.
        // Orientation is read only here.
        mItemHeight = context.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE
                ? DisplayMetricUtils.getMenuItemHeight(context) : DisplayMetricUtils.getMenuItemWidth(context);
        mItemWidth = context.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE
                ? DisplayMetricUtils.getMenuItemWidth(context) : DisplayMetricUtils.getMenuItemHeight(context);

        mVideosRootDir = FileUtility.getInstance().getRootDir(FileUtility.FilePathType.VIDEOS);
    }

    /**
     * Throws IndexOutOfBoundsException for any position outside 0 to getItemCount() - 1.
     */
    public GalleryItem getItem(int position) {
        return mGalleryItemList.get(position);
    }

    /**
     * Paired with restoreItem: the returned item can be put back at the same position, for example
     * to undo a removal. notifyItemRemoved tells the RecyclerView that every later row moved down
     * by one, so it animates instead of rebinding all rows.
     */
    public GalleryItem removeItem(int position) {
        GalleryItem galleryItem = mGalleryItemList.remove(position);
        notifyItemRemoved(position);
        mNotifyListener.onNotify();
        return galleryItem;
    }

    /**
     * Position may equal getItemCount() to append; later items move up by one.
     */
    public void restoreItem(GalleryItem galleryItem, int position) {
        mGalleryItemList.add(position, galleryItem);
        notifyItemInserted(position);
        mNotifyListener.onNotify();
    }

    public GalleryItem getSelectedItem() {
        return mSelectedItem;
    }

    public ItemSelectedMode getItemSelectedMode() {
        return mItemSelectedMode;
    }

    /**
     * The item, not the position, is stored, and notifyItemChanged rebinds only the chosen row,
     * whose bind then shows the selection overlay.
     */
    public void selectItem(int position, ItemSelectedMode mode) {
        mSelectedItem = mGalleryItemList.get(position);
        mItemSelectedMode = mode;
        notifyItemChanged(position);
        mNotifyListener.onNotify();
    }

    /**
     * Must only be called while an item is selected, since mSelectedItem is dereferenced without a
     * null check. The row is found again by id because the list may have been reloaded or
     * reordered since selectItem. A recording is looked up by its recording id; anything else is
     * read as a drawing.
     */
    public void resetSelectedItem() {

        int itemId;
        Object object = mSelectedItem.getObject();
        if (object instanceof ScreenRecording) {
            ScreenRecording recording = (ScreenRecording) object;
            itemId = getPosition(recording.getId());
        } else {
            Drawing drawing = (Drawing) object;
            itemId = getPosition(drawing.getId());
        }
        // Cleared before the rebind, so the bind for that row sees no selection and hides the
        // overlay.
        mSelectedItem = null;
        mItemSelectedMode = null;

        // If the item has left the list, the selection is still cleared, but nothing is rebound
        // and the listener isn't called.
        if (itemId != NO_POSITION) {
            notifyItemChanged(itemId);
            mNotifyListener.onNotify();
        }

    }

    /**
     * Rebuilds the list for one local drawing folder: folders first, then drawings, both in the
     * order chosen by the stored sort preference.
     */
    public void updateItems(int folderId) {

        List<Drawing> drawingList;
        List<Folder> folderList;

        // A missing or unknown preference value falls to the default branch, which sorts by oldest
        // like the first case.
        switch (Preferences.SORT_TYPE.get(mContext, "sortedByOldest")) {
            case "sortedByOldest":
                drawingList = DrawingTable.getDrawingsSortedByOldest(mContext, folderId);
                folderList = FolderTable.getFoldersSortedByOldest(mContext, folderId);
                break;
            case "sortedByNewest":
                drawingList = DrawingTable.getDrawingsSortedByNewest(mContext, folderId);
                folderList = FolderTable.getFoldersSortedByNewest(mContext, folderId);
                break;
            case "sortedByName":
                drawingList = DrawingTable.getDrawingsSortedByName(mContext, folderId);
                folderList = FolderTable.getFoldersSortedByName(mContext, folderId);
                break;
            default:
                drawingList = DrawingTable.getDrawingsSortedByOldest(mContext, folderId);
                folderList = FolderTable.getFoldersSortedByOldest(mContext, folderId);
                break;
        }

        // With one folder there is nothing to reorder. A folderId of 0 is treated as the root, the
        // only level where the -1 folder is pulled up.
        if (folderList.size() > 1 && folderId == 0) {

            //We are at root folder, so move the folder with id -1 (if present)
            //to top of list
            int quickFolderIndex = -1;

            // Only the first folder with id -1 is moved, and the rest keep their sorted order. For
            // folder ids 3, -1, 7 the list becomes -1, 3, 7.
            for (int index = 0; index < folderList.size(); index++) {

                if (folderList.get(index).getId() == -1) {
                    quickFolderIndex = index;
                    break;
                }
            }
            if (quickFolderIndex != -1) {
                // remove returns the folder, and add puts it at index 0, shifting the folders that
                // were before it down by one.
                folderList.add(0, folderList.remove(quickFolderIndex));
            }

        }

        // Clearing the existing list object rather than replacing it means a list handed in
        // earlier through updateItems(List) is emptied as well.
        mGalleryItemList.clear();

        for (Folder folder : folderList) {
            GalleryItem galleryItem = new GalleryItem();
            galleryItem.setObject(folder);
            mGalleryItemList.add(galleryItem);
        }

        for (Drawing drawing : drawingList) {
            GalleryItem galleryItem = new GalleryItem();
            galleryItem.setObject(drawing);
            mGalleryItemList.add(galleryItem);
        }

        // A full refresh, since any position may have changed; no per-item animation follows.
        notifyDataSetChanged();
        mNotifyListener.onNotify();
    }

    /**
     * Update the list of {@link ScreenRecording} items to be displayed for given folderId
     * @param folderId the folder whose recordings and subfolders are shown
     */
    public void updateRecordingItems(int folderId) {

        List<ScreenRecording> recordingList;
        List<Folder> folderList;

        // Same sort choice as updateItems, but read from the recording tables. There is no
        // quick-folder reordering here.
        switch (Preferences.SORT_TYPE.get(mContext, "sortedByOldest")) {
            case "sortedByOldest":
                recordingList = RecordingTable.getRecordingsSortedByOldest(mContext, folderId);
                folderList = RecordingFolderTable.getFoldersSortedByOldest(mContext, folderId);
                break;
            case "sortedByNewest":
                recordingList = RecordingTable.getRecordingsSortedByNewest(mContext, folderId);
                folderList = RecordingFolderTable.getFoldersSortedByNewest(mContext, folderId);
                break;
            case "sortedByName":
                recordingList = RecordingTable.getRecordingsSortedByName(mContext, folderId);
                folderList = RecordingFolderTable.getFoldersSortedByName(mContext, folderId);
                break;
            default:
                recordingList = RecordingTable.getRecordingsSortedByOldest(mContext, folderId);
                folderList = RecordingFolderTable.getFoldersSortedByOldest(mContext, folderId);
                break;
        }

        // Clearing first makes the recordings replace whatever items were shown before, drawings
        // included; folders still come first.
        mGalleryItemList.clear();

        for (Folder folder : folderList) {
            GalleryItem galleryItem = new GalleryItem();
            galleryItem.setObject(folder);
            mGalleryItemList.add(galleryItem);
        }

        for (ScreenRecording recording : recordingList) {
            GalleryItem galleryItem = new GalleryItem();
            galleryItem.setObject(recording);
            mGalleryItemList.add(galleryItem);
        }

        notifyDataSetChanged();
        mNotifyListener.onNotify();
    }

    /**
     * Keeps the caller's list object itself. Later changes made by the caller reach the screen
     * only after another notify, and the table-backed update methods will clear that same object.
     */
    public void updateItems(List<GalleryItem> galleryItemList) {
        mGalleryItemList = galleryItemList;
        notifyDataSetChanged();
        mNotifyListener.onNotify();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_DRAWING:
                final View drawingView = mInflater.inflate(R.layout.menu_item, parent, false);
                drawingView.setOnClickListener(mOnClickListener);
                final DrawingViewHolder drawingHolder = new DrawingViewHolder(drawingView);
                // Uses the same width and height later passed to the image loaders, so the view
                // box matches the resized thumbnail.
                drawingHolder.mImage.setAspectRatio(mItemWidth, mItemHeight);
                drawingHolder.mDrawingToolbar.inflateMenu(R.menu.gallery_item);

                // A click listener makes the overlay consume taps. While it is visible, taps don't
                // reach the item view underneath and its mOnClickListener.
                drawingHolder.mSelectionOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //To prevent any selected/active item click actions
                    }
                });

                // Export and cloud upload are hidden here, at creation. Bind never touches them,
                // so they stay hidden for the life of the holder.
                drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_export).setVisible(false);
                drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_cloud_upload).setVisible(false);

                drawingHolder.mDrawingToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Position and item are read at click time, so they reflect any inserts or
                        // removals since the row was bound.
                        int position = drawingHolder.getAdapterPosition();
                        GalleryItem galleryItem = getItem(position);
                        boolean isHandled = false;
                        // Returning true tells the Toolbar the click was consumed; ids without a
                        // case return false.
                        switch (item.getItemId()) {
                            case R.id.action_rename: {
                                mItemMenuClickListener.onRename(position);
                                isHandled = true;
                            } break;
                            case R.id.action_delete: {
                                mItemMenuClickListener.onDelete(position);
                                isHandled = true;
                            } break;
                            case R.id.action_move: {
                                // Move is reported as a selection request in SELECTED_TO_MOVE mode
                                // rather than as its own callback.
                                mItemMenuClickListener.onSelect(position, ItemSelectedMode.SELECTED_TO_MOVE);
                                isHandled = true;
                            } break;
                            case R.id.action_export: {
                                Drawing drawing = (Drawing) galleryItem.getObject();
                                mItemMenuClickListener.onExport(drawing);
                                isHandled = true;
                            } break;
                            case R.id.action_share: {

                                // Share and broadcast pass the drawing's id, while rename, delete,
                                // move and copy pass the adapter position.
                                Drawing drawing = (Drawing) galleryItem.getObject();
                                int drawingId = drawing.getId();
                                mItemMenuClickListener.onShare(drawingId);
                                isHandled = true;
                            } break;

                            case R.id.action_broadcast: {
                                Drawing drawing = (Drawing) galleryItem.getObject();
                                int drawingId = drawing.getId();
                                mItemMenuClickListener.onBroadcast(drawingId);
                                isHandled = true;
                            } break;
                            case R.id.action_make_copy: {
                                mItemMenuClickListener.onCopy(position);
                                isHandled = true;
                            } break;
                            case R.id.action_cloud_upload: {
                                Drawing drawing = (Drawing) galleryItem.getObject();
                                mItemMenuClickListener.onCloudUpload(drawing);
                                isHandled = true;
                            } break;
                            default:
                                break;
                        }
                        return isHandled;
                    }
                });
                return drawingHolder;
            case VIEW_TYPE_FOLDER:
                // Local folders get a menu with only rename and delete, both reported by position.
                final View folderView = mInflater.inflate(R.layout.item_folder, parent, false);
                folderView.setOnClickListener(mOnClickListener);
                final FolderViewHolder folderHolder = new FolderViewHolder(folderView);
                folderHolder.mFolderToolbar.inflateMenu(R.menu.folder_item);
                folderHolder.mFolderIcon.setAspectRatio(mItemWidth, mItemHeight);

                folderHolder.mFolderToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean isHandled = false;
                        int position = folderHolder.getAdapterPosition();
                        switch (item.getItemId()) {
                            case R.id.action_rename: {
                                mItemMenuClickListener.onRename(position);
                                isHandled = true;
                            } break;
                            case R.id.action_delete: {
                                mItemMenuClickListener.onDelete(position);
                                isHandled = true;
                            } break;
                            default:
                                break;
                        }
                        return isHandled;
                    }
                });
                return folderHolder;

            case VIEW_TYPE_CLOUD_FOLDER:
                // Cloud folders reuse the folder layout and holder but inflate no menu and set no
                // menu listener, so their toolbar shows only a title.
                final View cloudFolderView = mInflater.inflate(R.layout.item_folder, parent, false);
                cloudFolderView.setOnClickListener(mOnClickListener);
                final FolderViewHolder cloudFolderHolder = new FolderViewHolder(cloudFolderView);
                cloudFolderHolder.mFolderIcon.setAspectRatio(mItemWidth, mItemHeight);
                return cloudFolderHolder;

            case VIEW_TYPE_CLOUD_DRAWING:
                // Cloud drawing rows get no item click listener. Their only actions are download
                // and delete from the toolbar menu.
                final View cloudDrawingView = mInflater.inflate(R.layout.item_cloud_drawing, parent, false);
                final CloudDrawingMetaViewHolder cloudDrawingHolder = new CloudDrawingMetaViewHolder(cloudDrawingView);
                cloudDrawingHolder.mImage.setAspectRatio(mItemWidth, mItemHeight);
                cloudDrawingHolder.mDrawingToolbar.inflateMenu(R.menu.drawing_cloud_item);
                // menu click listener
                cloudDrawingHolder.mDrawingToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean isHandled = false;
                        switch (item.getItemId()) {
                            case R.id.action_cloud_download: {
                                // Each case looks up position and item itself at click time, like
                                // the drawing menu.
                                int position = cloudDrawingHolder.getAdapterPosition();
                                GalleryItem galleryItem = getItem(position);
                                FirebaseCloudDrawingMeta cloudDrawingMeta = (FirebaseCloudDrawingMeta) galleryItem.getObject();
                                mItemMenuClickListener.onCloudDownload(cloudDrawingMeta);
                                isHandled = true;
                            } break;
                            case R.id.action_delete_cloud_drawing: {
                                int position = cloudDrawingHolder.getAdapterPosition();
                                GalleryItem galleryItem = getItem(position);
                                FirebaseCloudDrawingMeta cloudDrawingMeta = (FirebaseCloudDrawingMeta) galleryItem.getObject();
                                mItemMenuClickListener.onCloudDrawingDelete(cloudDrawingMeta);
                                isHandled = true;
                            } break;
                            default:
                                break;
                        }
                        return isHandled;
                    }
                });
                return cloudDrawingHolder;

            case VIEW_TYPE_RECORDING:
                // Recordings reuse the rename, delete, move and copy callbacks with the position.
                // Share goes to onShareRecording rather than onShare.
                final View recordingView = mInflater.inflate(R.layout.recording_item, parent, false);
                recordingView.setOnClickListener(mOnClickListener);

                final RecordingViewHolder recordingViewHolder = new RecordingViewHolder(recordingView);
                recordingViewHolder.mPreview.setAspectRatio(mItemWidth, mItemHeight);
                recordingViewHolder.mRecordingToolbar.inflateMenu(R.menu.recording_item_menu);

                recordingViewHolder.mRecordingToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        boolean isHandled = false;
                        int position = recordingViewHolder.getAdapterPosition();

                        // There is no default case, so any other menu id leaves isHandled false.
                        switch (item.getItemId()) {
                            case R.id.action_rename:
                                mItemMenuClickListener.onRename(position);
                                isHandled = true;
                                break;
                            case R.id.action_delete:
                                mItemMenuClickListener.onDelete(position);
                                isHandled = true;
                                break;
                            case R.id.action_move:
                                mItemMenuClickListener.onSelect(position, ItemSelectedMode.SELECTED_TO_MOVE);
                                isHandled = true;
                                break;
                            case R.id.action_make_copy:
                                mItemMenuClickListener.onCopy(position);
                                isHandled = true;
                                break;
                            case R.id.action_share:
                                mItemMenuClickListener.onShareRecording(position);
                                isHandled = true;
                                break;
                        }
                        return isHandled;
                    }
                });
                return recordingViewHolder;

            default:
                throw new IllegalArgumentException("Invalid view type");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int holderPosition = position;
        GalleryItem galleryItem = getItem(holderPosition);

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_DRAWING:

                final DrawingViewHolder drawingHolder = (DrawingViewHolder) holder;
                Drawing drawing = (Drawing) galleryItem.getObject();
                int id = drawing.getId();

                // The stored creation time is handed straight to Date as milliseconds since the
                // epoch.
                Date drawingDate = new Date(drawing.getCreatedDate());
                String date = FORMATTER.format(drawingDate);
                String name = drawing.getName();

                drawingHolder.mDrawingToolbar.setTitle(name);
                drawingHolder.mDrawingToolbar.setSubtitle(date);
                // The individual-drawing marker needs both a non-subscriber state and filtering
                // enabled on the drawing. While subscribing, it is hidden on every row.
                drawingHolder.mIndividualDrawingIcon.setVisibility(!ActiveService.SUBSCRIBER.equals(mActiveService)
                        && drawing.isFilteringEnabled()? View.VISIBLE : View.GONE);

                // Drawing rows match the selection only when the selected item isn't a recording,
                // so a drawing and a recording that share an id don't both show the overlay.
                int visibility = View.GONE;
                if (mSelectedItem != null && ! mSelectedItem.isScreenRecording()) {
                    if (drawing.getId() == ((Drawing) mSelectedItem.getObject()).getId()) {
                        visibility = View.VISIBLE;
                    }
                }
                drawingHolder.mSelectionOverlay.setVisibility(visibility);

                //If a publisher or subscriber is active and the current drawing visible is
                //also the active drawing, bring up the overlay container
                if (mActiveService == ActiveService.PUBLISHER && id == mCurrentDrawingId) {

                    drawingHolder.mOverlayContainer.setVisibility(View.VISIBLE);
                    // Red plus a stop title and icon mark the drawing being published. The same
                    // broadcast menu id therefore changes meaning with the service state.
                    drawingHolder.mOverlay.setOverlayColor(ContextCompat.getColor(mContext, R.color.red));

                    //Convert play broadcast menu item to stop broadcast
                    drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_broadcast).setVisible(true);
                    drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_broadcast).setTitle(R.string.action_stop_broadcast);
                    drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_broadcast).setIcon(R.drawable.ic_stop_broadcast);

                } else if (mActiveService == ActiveService.SUBSCRIBER && id == mCurrentDrawingId) {

                    drawingHolder.mOverlayContainer.setVisibility(View.VISIBLE);
                    drawingHolder.mOverlay.setOverlayColor(ContextCompat.getColor(mContext, R.color.green_600));

                    //Convert stop-broadcast menu item to play broadcast
                    drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_broadcast).setVisible(true);
                    drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_broadcast).setTitle(R.string.action_broadcast);
                    drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_broadcast).setIcon(R.drawable.ic_broadcast);

                } else {
                    // Every branch sets the overlay and the broadcast item's visibility, title and
                    // icon. A recycled holder may still carry the red or green state of the active
                    // drawing it showed before.
                    drawingHolder.mOverlayContainer.setVisibility(View.GONE);

                    drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_broadcast).setVisible(true);
                    drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_broadcast).setTitle(R.string.action_broadcast);
                    drawingHolder.mDrawingToolbar.getMenu().findItem(R.id.action_broadcast).setIcon(R.drawable.ic_broadcast);

                }

                // Load the drawing image into the ImageView
                File drawingFile = FileUtility.getInstance().getImageFileById(id, FileUtility.FilePathType.STORAGE);
                // The file is found by drawing id in storage. onlyScaleDown keeps images smaller
                // than the item at their own size instead of enlarging them, and centerCrop then
                // fills the frame by cropping the longer side.
                Picasso.with(mContext)
                        .load(drawingFile)
                        .resize(mItemWidth, mItemHeight)
                        .onlyScaleDown()
                        .centerCrop()
                        .into(drawingHolder.mImage);

                break;
            case VIEW_TYPE_FOLDER:
                final FolderViewHolder folderHolder = (FolderViewHolder) holder;
                Folder folder = (Folder) galleryItem.getObject();

                Date folderDate = new Date(folder.getCreatedDate());
                String folderDateStr = FORMATTER.format(folderDate);
                folderHolder.mFolderToolbar.setTitle(folder.getName());
                folderHolder.mFolderToolbar.setSubtitle(folderDateStr);

                // isEmptyFolder queries the folder table on every bind, so the icon follows the
                // folder's contents whenever the row is rebound.
                int emptyFolderIconResId = FolderTable.isEmptyFolder(mContext, folder.getId())?
                        R.drawable.ic_empty_folder : R.drawable.ic_folder;

                // Load empty or regular folder icon based on contents of folder
                Picasso.with(mContext)
                        .load(emptyFolderIconResId)
                        .resize(mItemWidth, mItemHeight)
                        .centerInside()
                        .into(folderHolder.mFolderIcon);

                break;
            case VIEW_TYPE_CLOUD_FOLDER:
                final FolderViewHolder cloudFolderHolder = (FolderViewHolder) holder;
                final CloudFolder cloudFolder = (CloudFolder) galleryItem.getObject();
                cloudFolderHolder.mFolderToolbar.setTitle(cloudFolder.getName());

                // Cloud folders always show the regular icon and set no subtitle, since neither a
                // date nor contents are read for them.
                int cloudFolderIconResId = R.drawable.ic_folder;

                // Load the regular folder icon
                Picasso.with(mContext)
                        .load(cloudFolderIconResId)
                        .resize(mItemWidth, mItemHeight)
                        .centerInside()
                        .into(cloudFolderHolder.mFolderIcon);

                break;
            case VIEW_TYPE_CLOUD_DRAWING:
                final FirebaseCloudDrawingMeta cloudDrawingMeta = (FirebaseCloudDrawingMeta) galleryItem.getObject();
                final CloudDrawingMetaViewHolder cloudDrawingMetaViewHolder = (CloudDrawingMetaViewHolder) holder;
                cloudDrawingMetaViewHolder.mDrawingToolbar.setTitle(cloudDrawingMeta.getDrawingName());
                Date uploadedDate = new Date(cloudDrawingMeta.getUploadedTime());
                String uploadedDateStr = FORMATTER.format(uploadedDate);
                cloudDrawingMetaViewHolder.mDrawingToolbar.setSubtitle(uploadedDateStr);

                //Show delete button only for current user
                String userId = Preferences.USER_ID.get(mContext, "");
                // Comparison is null-tolerant through TextUtils.equals. Setting visibility both
                // ways on each bind resets whatever a recycled holder showed.
                boolean visible = TextUtils.equals(userId, cloudDrawingMeta.getUserId());
                cloudDrawingMetaViewHolder.mDrawingToolbar.getMenu().findItem(R.id.action_delete_cloud_drawing).setVisible(visible);
                // The stored thumbnail path becomes a storage reference, which Glide loads through
                // FirebaseImageLoader. override sizes the result to the item before the crop.
                StorageReference reference = FirebaseCloudUtility.getInstance().getImageReference(cloudDrawingMeta.getCloudDrawingThumbnailUri());
                //Load thumbnail image into the imageview
                Glide.with(mContext)
                        .using(new FirebaseImageLoader())
                        .load(reference)
                        .override(mItemWidth, mItemHeight)
                        .centerCrop()
                        .into(cloudDrawingMetaViewHolder.mImage);

                break;
            case VIEW_TYPE_RECORDING:
                RecordingViewHolder recordingViewHolder = (RecordingViewHolder) holder;
                ScreenRecording recording = (ScreenRecording) galleryItem.getObject();

                recordingViewHolder.mRecordingToolbar.setTitle(recording.getName());
                Date recordingDate = new Date(recording.getCreatedDate());
                String recordingDateStr = FORMATTER.format(recordingDate);
                recordingViewHolder.mRecordingToolbar.setSubtitle(recordingDateStr);

                // Reuses the visibility variable declared in the drawing case, which Java allows
                // because all cases share one switch scope.
                visibility = View.GONE;
                if (mSelectedItem != null && mSelectedItem.isScreenRecording()) {
                    if (recording.getId() == ((ScreenRecording) mSelectedItem.getObject()).getId()) {
                        visibility = View.VISIBLE;
                    }
                }
                recordingViewHolder.mSelectionOverlay.setVisibility(visibility);

                // The preview is decoded from the video file on the thread running bind, at
                // MINI_KIND size. createVideoThumbnail returns null when the file can't be
                // decoded, which leaves the preview empty.
                File videoFile = new File(mVideosRootDir, recording.getVideoFileName());
                Bitmap videoPreview = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
                recordingViewHolder.mPreview.setImageBitmap(videoPreview);

                break;
            default:
                throw new IllegalArgumentException("Invalid view type");
        }
    }

    @Override
    public int getItemCount() {
        return mGalleryItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in a fixed order: folder, cloud folder, cloud drawing metadata, recording.
        // Anything matching none of them is treated as a drawing.
        GalleryItem galleryItem = getItem(position);

        return (galleryItem.isFolder())? VIEW_TYPE_FOLDER : galleryItem.isCloudFolder()?
                VIEW_TYPE_CLOUD_FOLDER : galleryItem.isCloudDrawingMeta()? VIEW_TYPE_CLOUD_DRAWING : galleryItem.isScreenRecording()?
                VIEW_TYPE_RECORDING : VIEW_TYPE_DRAWING;
    }

    /**
     * Rebinds every row. The old and new active drawing rows both change, and the subscriber state
     * also shows or hides the individual-drawing marker on all drawings. Unlike the list methods,
     * it doesn't call the notify listener.
     */
    public void setServiceState(ActiveService state, int drawingId) {
        mActiveService = state;
        mCurrentDrawingId = drawingId;
        notifyDataSetChanged();
    }

    public ActiveService getActiveService() {
        return mActiveService;
    }

    public int getCurrentDrawingId() {
        return mCurrentDrawingId;
    }

    /**
     * Get the item position for a given drawing/recording id
     *
     * @param itemId the drawing/recording id
     * @return Position of the item or RecyclerView.NO_POSITION if not found
     */
    public int getPosition(int itemId) {
        // Folders are skipped. Recordings and drawings are compared against the same id, so the
        // first match in list order wins. An empty list returns NO_POSITION.
        final int EMPTY_POSITION = NO_POSITION;

        if (mGalleryItemList != null) {
            GalleryItem temp;
            for (int index = 0; index < mGalleryItemList.size(); ++index) {
                temp = mGalleryItemList.get(index);

                int tempId;
                if (temp.isScreenRecording()) {

                    ScreenRecording tempRecording = (ScreenRecording) temp.getObject();
                    tempId = tempRecording.getId();
                    if (tempId == itemId) {
                        return index;
                    }
                } else if (!temp.isFolder()) {

                    Drawing tempDrawing = (Drawing) temp.getObject();
                    tempId = tempDrawing.getId();
                    if (tempId == itemId) {
                        return index;
                    }
                }
            }
        }
        return EMPTY_POSITION;
    }
    /**
     * Get the item position for a given cloud drawing id
     *
     * @param cloudDrawingId the cloud drawing id
     * @return Position of the item or RecyclerView.NO_POSITION if not found
     */
    public int getPosition(String cloudDrawingId) {
        // Only cloud drawing metadata items are compared. TextUtils.equals lets a null id match an
        // item whose id is also null.
        final int EMPTY_POSITION = NO_POSITION;

        if (mGalleryItemList != null) {
            GalleryItem temp;
            for (int index = 0; index < mGalleryItemList.size(); ++index) {
                temp = mGalleryItemList.get(index);

                String firebaseId;
                if (temp.isCloudDrawingMeta()) {

                    FirebaseCloudDrawingMeta tempCloudDrawingMeta = (FirebaseCloudDrawingMeta) temp.getObject();
                    firebaseId = tempCloudDrawingMeta.getId();
                    if (TextUtils.equals(firebaseId, cloudDrawingId)) {
                        return index;
                    }
                }
            }
        }
        return EMPTY_POSITION;
    }

    /**
     * Holds the views of a drawing row. The overlay container and colour overlay mark the active
     * service's drawing, while the separate selection overlay marks the selected item.
     */
    private static class DrawingViewHolder extends RecyclerView.ViewHolder {

        private AspectRatioImageView mImage;
        private Toolbar mDrawingToolbar;
        private GalleryItemOverlay mOverlay;
        private View mOverlayContainer;
        private View mSelectionOverlay;
        private ImageView mIndividualDrawingIcon;

        private DrawingViewHolder(View view) {
            super(view);

            mImage = (AspectRatioImageView) view.findViewById(R.id.menu_image);
            mOverlayContainer = view.findViewById(R.id.item_overlay_container);
            mDrawingToolbar = (Toolbar) view.findViewById(R.id.menu_item_toolbar);
            mOverlay = (GalleryItemOverlay) view.findViewById(R.id.item_overlay);
            mSelectionOverlay = view.findViewById(R.id.selection_overlay);
            mIndividualDrawingIcon = (ImageView) view.findViewById(R.id.individual_drawing_icon);
        }
    }

    /**
     * Shared by local and cloud folders; only local folders get a menu inflated into its toolbar.
     */
    private static class FolderViewHolder extends RecyclerView.ViewHolder {

        private AspectRatioImageView mFolderIcon;
        private Toolbar mFolderToolbar;

        private FolderViewHolder(View view) {
            super(view);
            mFolderIcon = (AspectRatioImageView) view.findViewById(R.id.folder_icon);
            mFolderToolbar = (Toolbar) view.findViewById(R.id.item_folder_toolbar);
        }
    }


    /**
     * Cloud drawing row: a thumbnail plus a toolbar carrying download and the owner-only delete
     * item.
     */
    private static class CloudDrawingMetaViewHolder extends RecyclerView.ViewHolder {
        private AspectRatioImageView mImage;
        private Toolbar mDrawingToolbar;

        private CloudDrawingMetaViewHolder(View view) {
            super(view);
            mImage = (AspectRatioImageView) view.findViewById(R.id.cloud_drawing_image);
            mDrawingToolbar = (Toolbar) view.findViewById(R.id.cloud_drawing_item_toolbar);
        }
    }

    /**
     * Recording row. Its selection overlay works like the drawing one but matches by recording id.
     */
    private static class RecordingViewHolder extends RecyclerView.ViewHolder {

        private AspectRatioImageView mPreview;
        private Toolbar mRecordingToolbar;
        private View mSelectionOverlay;

        private RecordingViewHolder(View view) {
            super(view);

            mPreview = (AspectRatioImageView) view.findViewById(R.id.recording_preview);
            mRecordingToolbar = (Toolbar) view.findViewById(R.id.recording_item_toolbar);
            mSelectionOverlay = view.findViewById(R.id.selection_overlay);
        }
    }

    /**
     * The only mode. selectItem stores it and getItemSelectedMode returns it until
     * resetSelectedItem sets it back to null.
     */
    public enum ItemSelectedMode {
        SELECTED_TO_MOVE
    }

    /**
     * PUBLISHER colours the active drawing red with a stop action, SUBSCRIBER colours it green,
     * and NONE shows no overlay.
     */
    public enum ActiveService {
        PUBLISHER, SUBSCRIBER, NONE
    }

    /**
     * Receives every toolbar menu action. Rename, copy, delete, select and recording share get
     * adapter positions; share and broadcast get drawing ids; export and the cloud calls get the
     * model objects.
     */
    public interface OnItemMenuClickListener {
        void onRename(int position);
        void onCopy(int position);
        void onDelete(int position);
        void onSelect(int position, ItemSelectedMode mode);
        void onExport(Drawing drawing);
        void onShareRecording(int position);
        void onShare(int position);
        void onBroadcast(int position);
        void onCloudUpload(Drawing drawing);
        void onCloudDownload(FirebaseCloudDrawingMeta cloudDrawingMeta);
        void onCloudDrawingDelete(FirebaseCloudDrawingMeta cloudDrawingMeta);
    }

    /**
     * Called after removeItem, restoreItem, selectItem, a resetSelectedItem that found its row,
     * and each list update, but not after setServiceState.
     */
    public interface OnNotifyListener {
        void onNotify();
    }
}
