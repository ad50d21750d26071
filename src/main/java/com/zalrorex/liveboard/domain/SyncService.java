/*
 * Runs board and group/contact operations for bound clients, which reach the instance through
 * LocaleBinder. Each operation creates a Task, a LiveData that emits itself, keeps it in mTasks
 * while the manager call runs and returns it at once for observation; the callback removes it and
 * posts success or failure. The pending list also lets deleteBoard refuse boards being uploaded,
 * lets download, upload and version checks reuse a running task, and lets screens recover their
 * tasks by owner. LiveData.setValue must run on the main thread, so task creation and every
 * callback have to happen there.
 */
package com.zalrorex.liveboard.domain;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.zalrorex.liveboard.domain.manager.ApiVersionManager;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.domain.manager.GroupContactManager;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.util.FileUtility;
import com.zalrorex.liveboard.util.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/***
 * A service class for providing functionality for syncing all user's boards
 * by receiving board updates from the server and uploading board changes to the server
 */
public class SyncService extends Service {

    /**
     * Single binder handed to every client; getService returns this instance.
     */
    private LocaleBinder mLocaleBinder = new LocaleBinder();
    private DrawingManager mDrawingManager;
    private GroupContactManager mGroupContactManager;

    /**
     * Tasks whose manager call has not finished; lookups scan it linearly and callbacks remove
     * their own entry before posting.
     */
    private List<Task> mTasks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Managers are created here, so operations work only after onCreate, which runs before any
        // client is bound.
        mDrawingManager = new DrawingManager(this);
        mGroupContactManager = new GroupContactManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mLocaleBinder;
    }

    /**
     * Synchronous: returns the new drawing's id straight from DrawingManager, with no Task.
     */
    public long createDrawing(String name, boolean createEmptyFile) {
        return mDrawingManager.createNewDrawing(name, createEmptyFile);
    }

    /**
     * Uses the two-argument Task, so target stays 0 and deleteBoard or lookups never match it by
     * board.
     */
    public Task renameBoard(final long drawingId, String newName) {
        final Task task = new Task(Task.NOTIFY_RENAME_BOARD_COMPLETE, Task.TASK_OWNER_RECENT);
        mTasks.add(task);

        mDrawingManager.changeBoardName(drawingId, newName, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task changeBoardGroup(final long drawingId, String newGroupId) {
        final Task task = new Task(Task.NOTIFY_UPDATE_GROUP_ID, Task.TASK_OWNER_RECENT);
        mTasks.add(task);

        mDrawingManager.changeBoardGroupId(drawingId, newGroupId, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    /**
     * The task's target is pageOrder, not the drawing id. After the page thumbnail is saved,
     * success is posted and the board thumbnail upload may start; its outcome is not reported
     * through the task.
     */
    public Task setPageThumbnail(final int taskOwner, final long drawingId, int pageNumber, final int pageOrder, Bitmap thumbnail) {
        final Task task = new Task(Task.NOTIFY_SAVE_PAGE, taskOwner, pageOrder);
        mTasks.add(task);

        final PageManager pageManager = new PageManager();
        pageManager.savePageThumbnail(this, drawingId, pageNumber, thumbnail, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);

                /* Upload board thumbnail */
                DrawingEntity drawing = DrawingManager.getDrawing(drawingId);
                // Upload board thumbnails only if user has rights for changes
                if (TextUtils.equals(drawing.getOwnerId(), Preferences.USER_ID.get(SyncService.this, null))) {
                    // Only page order 0 updates the board thumbnail, and an empty server id means
                    // the board has no server copy to attach it to.
                    if (pageOrder == 0 && !TextUtils.isEmpty(drawing.getServerId())) {
                        // The uploaded file is found by the drawing's local id, not its server id.
                        File thumbnailFile = FileUtility.getImageFileById(SyncService.this, drawing.getId(), FileUtility.FilePathType.STORAGE);
                        mDrawingManager.uploadBoardThumbnail(drawing.getServerId(), thumbnailFile, new Callback() {
                            @Override
                            public void onSuccess() {
                                // thumbnail uploaded
                            }

                            @Override
                            public void onFailure() {
                                // thumbnail upload failed
                            }
                        });
                    }
                }

            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    /**
     * Two stages: save the thumbnail, then upload board data. The task stays in mTasks until the
     * upload ends, so deleteBoard keeps refusing this board; on upload failure the same task posts
     * failure after having posted success.
     */
    public Task saveBoard(final long id, int pageNumber, Bitmap thumbnail) {
        final Task task = new Task(Task.NOTIFY_UPLOAD_SESSION_DATA, Task.TASK_OWNER_DASHBOARD, id);
        mTasks.add(task);

        final PageManager pageManager = new PageManager();
        pageManager.savePageThumbnail(this, id, pageNumber, thumbnail, new Callback() {
            @Override
            public void onSuccess() {
                // Success is posted before the upload starts, and the task is deliberately left in
                // mTasks.
                task.post(Task.NOTIFY_RESULT_SUCCESS);

                /* Upload board data */
                mDrawingManager.uploadBoardData(id, new Callback() {
                    @Override
                    public void onSuccess() {
                        mTasks.remove(task);
                    }

                    @Override
                    public void onFailure() {
                        mTasks.remove(task);
                        task.post(Task.NOTIFY_RESULT_FAILURE);
                    }
                });
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task copyBoard(final long drawingId) {
        final Task task = new Task(Task.NOTIFY_COPY_BOARD_COMPLETE, Task.TASK_OWNER_RECENT, drawingId);
        mTasks.add(task);

        mDrawingManager.copyBoard(drawingId, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    @SuppressLint("StaticFieldLeak")
    public boolean deleteBoard(long drawingId) {
        // A board that is still being uploaded can't be deleted
        for (Task task : mTasks) {
            if (task.target == drawingId && task.task == Task.NOTIFY_UPLOAD_SESSION_DATA) {
                return false;
            }
        }

        // Returns whatever DrawingManager reports when no pending upload targets this board.
        return  mDrawingManager.deleteBoard(drawingId);
    }

    public Task syncBoardsPreviews(int taskOwner) {
        final Task task = new Task(Task.NOTIFY_UPDATE_USER_SESSIONS, taskOwner);
        mTasks.add(task);

        mDrawingManager.syncSessionsPreviews(new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task downloadBoardData(long drawingId, int taskOwner) {
        // Reuse a pending download task for the same board
        for (Task task : mTasks) {
            if (task.target == drawingId && task.task == Task.NOTIFY_DOWNLOAD_USER_SESSION_DATA) {
                // The owner is reassigned so the task now appears in getTasksByWhom for the new
                // caller, and the previous owner no longer finds it.
                task.taskOwner = taskOwner;
                return task;
            }
        }

        // Only a new task starts a download; a second request while one runs gets the same object
        // and no extra network call.
        final Task task = new Task(Task.NOTIFY_DOWNLOAD_USER_SESSION_DATA, taskOwner, drawingId);
        mTasks.add(task);

        mDrawingManager.checkAndDownloadSessionData(drawingId, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task uploadBoardData(long drawingId, int taskOwner) {
        // Reuse a pending upload task for the same board
        for (Task task : mTasks) {
            // Matched by board id and type, so two uploads of different boards run side by side.
            if (task.target == drawingId && task.task == Task.NOTIFY_UPLOAD_SESSION_DATA) {
                task.taskOwner = taskOwner;
                return task;
            }
        }

        final Task task = new Task(Task.NOTIFY_UPLOAD_SESSION_DATA, taskOwner, drawingId);
        mTasks.add(task);

        mDrawingManager.uploadBoardData(drawingId, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task syncGroupsContacts() {
        final Task task = new Task(Task.NOTIFY_SYNC_GROUP_CONTACT_COMPLETE, Task.TASK_OWNER_CONTACTS);
        mTasks.add(task);

        mGroupContactManager.sync(new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task removeContactFromGroups(String contactId, List<String> groupIds) {
        final Task task = new Task(Task.NOTIFY_UPDATE_GROUP_CONTACTS_COMPLETE, Task.TASK_OWNER_CONTACTS);
        mTasks.add(task);

        mGroupContactManager.removeContactFromGroups(contactId, groupIds, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task moveContactToGroups(String contactId, List<String> groupIds) {
        final Task task = new Task(Task.NOTIFY_UPDATE_CONTACT_COMPLETE, Task.TASK_OWNER_CONTACTS);
        mTasks.add(task);

        mGroupContactManager.addContactToGroups(contactId, groupIds, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;

    }

    public Task addContactsToGroup(final String groupId, final List<String> contactsIds) {
        final Task task = new Task(Task.NOTIFY_ADD_CONTACT_TO_GROUP_COMPLETE, Task.TASK_OWNER_DASHBOARD);
        mTasks.add(task);

        mGroupContactManager.addContactsToGroup(groupId, contactsIds, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task createGroup(final String groupName) {
        final Task task = new Task(Task.NOTIFY_ADD_GROUP_COMPLETE, Task.TASK_OWNER_DASHBOARD);
        mTasks.add(task);

        mGroupContactManager.createGroup(groupName, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task renameGroup(final String groupId, final String newGroupName) {
        // The new name is stored as targetName so observers can show it; target stays 0.
        final Task task = new Task(Task.NOTIFY_RENAME_GROUP_COMPLETE, Task.TASK_OWNER_DASHBOARD, newGroupName);
        mTasks.add(task);

        mGroupContactManager.renameGroup(groupId, newGroupName, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task deleteGroup(String groupId) {
        final Task task = new Task(Task.NOTIFY_DELETE_GROUP_COMPLETE, Task.TASK_OWNER_DASHBOARD);
        mTasks.add(task);

        mGroupContactManager.deleteGroup(groupId, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    public Task fetchLatestApiVersion(int taskOwner) {
        // Matched by type alone, since the version check has no target, so at most one check is
        // pending at a time.
        for (Task task : mTasks) {
            if (task.task == Task.NOTIFY_UPDATE_REQUIRED) {
                task.taskOwner = taskOwner;
                return task;
            }
        }

        final Task task = new Task(Task.NOTIFY_UPDATE_REQUIRED, taskOwner);
        mTasks.add(task);

        ApiVersionManager.INSTANCE.fetchLatestApiVersion(this, new Callback() {
            @Override
            public void onSuccess() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_SUCCESS);
            }

            @Override
            public void onFailure() {
                mTasks.remove(task);
                task.post(Task.NOTIFY_RESULT_FAILURE);
            }
        });

        return task;
    }

    /**
     * Builds a new list of the pending tasks for one owner code, so a screen can find operations
     * still running for it.
     */
    public List<Task> getTasksByWhom(int whom) {
        List<Task> tasks = new ArrayList<>();

        for (Task task : mTasks) {
            if (task.taskOwner == whom) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Stops the service when the app's task is removed from recents.
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public class LocaleBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }

    /**
     * A LiveData whose value is the task itself, so observers read task, result and target from
     * the emitted object; fields are public and changed in place.
     */
    public static class Task extends LiveData<Task> {
        public static final int NOTIFY_RENAME_BOARD_COMPLETE = 1;
        public static final int NOTIFY_UPDATE_GROUP_ID = 2;
        public static final int NOTIFY_SAVE_PAGE = 4;
        public static final int NOTIFY_COPY_BOARD_COMPLETE = 5;
        public static final int NOTIFY_UPDATE_USER_SESSIONS = 6;
        public static final int NOTIFY_DOWNLOAD_USER_SESSION_DATA = 7;
        public static final int NOTIFY_UPLOAD_SESSION_DATA = 8;
        public static final int NOTIFY_UPDATE_GROUP_CONTACTS_COMPLETE = 9;
        public static final int NOTIFY_UPDATE_CONTACT_COMPLETE = 10;
        public static final int NOTIFY_ADD_CONTACT_TO_GROUP_COMPLETE = 11;
        public static final int NOTIFY_ADD_GROUP_COMPLETE = 12;
        public static final int NOTIFY_SYNC_GROUP_CONTACT_COMPLETE = 13;
        public static final int NOTIFY_RENAME_GROUP_COMPLETE = 14;
        public static final int NOTIFY_DELETE_GROUP_COMPLETE = 15;
        public static final int NOTIFY_UPDATE_REQUIRED = 16;

        /**
         * Result codes; result stays 0 until a callback posts one of these.
         */
        public static final int NOTIFY_RESULT_SUCCESS = 1;
        public static final int NOTIFY_RESULT_FAILURE = 2;

        /**
         * Owner codes that group tasks by screen for getTasksByWhom.
         */
        public static final int TASK_OWNER_DASHBOARD = 0;
        public static final int TASK_OWNER_RECENT = 2;
        public static final int TASK_OWNER_CONTACTS = 4;

        public long target;
        public String targetName;
        public int result;
        public int task;
        private int taskOwner;

        Task(int task, int whom, long target) {
            this(task, whom);
            this.target = target;
        }


        Task(int task, int whom, String targetName) {
            this(task, whom);
            this.targetName = targetName;
        }

        /**
         * Posts immediately, so an observer attached later first receives the task with result 0,
         * meaning still running. The chained constructors set target or targetName after this
         * post, but observers still see them because the value is the same object.
         */
        Task(int task, int whom) {
            this.task = task;
            this.taskOwner = whom;

            post();
        }

        /**
         * Stores the result and emits the task to active observers through setValue.
         */
        public void post(int result) {
            this.result = result;
            setValue(this);
        }

        public void post() {
            setValue(this);
        }
    }
}
