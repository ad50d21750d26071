/*
 * Wraps Firebase Realtime Database and Cloud Storage calls for cloud drawings, their metadata,
 * thumbnails, user records and profile images. Uploading writes the drawing under a pushed
 * cloud-drawings key in a transaction, then on commit uploads thumbnails through
 * uploadFileToStorage and pushes a metadata record under cloud-drawings-meta that links them by
 * key and storage path. Deleting works from that metadata: the drawing node first, then
 * thumbnails, then the metadata node. Reads are one-shot listeners whose results or errors reach
 * the caller through AsyncCallback, and every storage path is resolved under the bucket URL in
 * URI_CLOUD_STORAGE.
 */
package com.zalrorex.liveboard.network.firebase;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.data.ArmboardUserData;
import com.zalrorex.liveboard.network.data.FirebaseCloudDrawing;
import com.zalrorex.liveboard.network.data.FirebaseCloudDrawingMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseCloudUtility {

    /**
     * Root Cloud Storage URL that every storage reference in this class is resolved from.
     */
    private static final String URI_CLOUD_STORAGE = "gs://your-project-id.appspot.com";
    private static final String URI_CLOUD_DRAWINGS = "cloud-drawings";
    private static final String URI_CLOUD_DRAWINGS_META = "cloud-drawings-meta";
    private static final String URI_CLOUD_DRAWING_THUMBNAILS = "cloud-drawing-thumbnails";
    private static final String URI_CLOUD_PAGE_THUMBNAILS = "cloud-page-thumbnails";
    private static final String URI_CLOUD_PROFILE_IMAGES = "cloud-profile-images";
    private static final String URI_USERS = "users";

    /**
     * Created on the first getInstance call; the class keeps no instance state, so every method
     * behaves the same whichever instance it runs on.
     */
    private static FirebaseCloudUtility instance;

    public static FirebaseCloudUtility getInstance() {
        if (instance == null) {
            instance = new FirebaseCloudUtility();
        }
        return instance;
    }

    /**
     * Takes no callback and returns nothing, so the outcome shows up only in later reads of
     * cloud-drawings-meta. pageThumbnails maps page index to local file, and each entry becomes
     * one path in the metadata's serialized map.
     */
    public void uploadDrawing(final FirebaseCloudDrawing cloudDrawing, final File drawingThumbnail,
                              final Map<Integer, File> pageThumbnails, final String drawingName,
                             final String userId) {
        // push() makes a new unique child key locally, so the transaction below starts on a
        // location with no value.
        DatabaseReference cloudDrawingRef = FirebaseDatabase.getInstance().getReference()
                .child(URI_CLOUD_DRAWINGS).push();
        cloudDrawingRef.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Writes only into an empty node and aborts otherwise, so a drawing never
                // overwrites data already at its key. Firebase may call this handler more than
                // once if the server value differs from the local one.
                if (mutableData.getValue() == null) {
                    mutableData.setValue(cloudDrawing);
                    return Transaction.success(mutableData);
                } else {
                    return Transaction.abort();
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed,
                                   DataSnapshot dataSnapshot) {
                // Metadata is built only for a committed write; on abort or error nothing more
                // happens and databaseError is not read.
                if (committed) {
                    FirebaseCloudDrawingMeta cloudDrawingMeta = new FirebaseCloudDrawingMeta();
                    cloudDrawingMeta.setUserId(userId);
                    cloudDrawingMeta.setDrawingName(drawingName);
                    // The snapshot key is the pushed drawing key, which downloadDrawing and
                    // deleteCloudDrawing later take as cloudDrawingId.
                    cloudDrawingMeta.setCloudDrawingId(dataSnapshot.getKey());
                    cloudDrawingMeta.setUploadedTime(System.currentTimeMillis());

                    // Each file gets a random UUID name under its folder, so repeated uploads
                    // don't collide. The call returns a storage path, or null when the file can't
                    // be opened, and in that case the thumbnail field stays null.
                    String uploadedDrawingThumbnailUri = uploadFileToStorage(
                            drawingThumbnail, URI_CLOUD_DRAWING_THUMBNAILS + "/" + UUID.randomUUID().toString());
                    if (uploadedDrawingThumbnailUri != null) {
                        cloudDrawingMeta.setCloudDrawingThumbnailUri(uploadedDrawingThumbnailUri);
                    }

                    Map<String, String> storagePageThumbnails = new HashMap<>();
                    // Integer page keys become strings because the map is serialized to JSON, so
                    // page 3 is stored under "3".
                    for (Map.Entry<Integer, File> pageThumbnailData : pageThumbnails.entrySet()) {
                        storagePageThumbnails.put(Integer.toString(pageThumbnailData.getKey()),
                                uploadFileToStorage(
                                        pageThumbnailData.getValue(),
                                        URI_CLOUD_PAGE_THUMBNAILS + "/"
                                                + UUID.randomUUID().toString()));
                    }
                    // TypeToken keeps the Map<String, String> type arguments that Gson needs and
                    // that a plain class literal would lose.
                    Type mapType = new TypeToken<Map<String, String>>() {}.getType();
                    cloudDrawingMeta.setSerializedPageThumbnailUris(
                            new Gson().toJson(storagePageThumbnails, mapType));

                    // The metadata gets its own pushed key, separate from the drawing key;
                    // loadDrawingsMeta later copies that key into the record as its id.
                    FirebaseDatabase.getInstance()
                            .getReference()
                            .child(URI_CLOUD_DRAWINGS_META)
                            .push()
                            .setValue(cloudDrawingMeta);
                }
            }
        });
    }

    /**
     * Reads the node once. If it doesn't exist, getValue returns null and the callback still gets
     * a success carrying null.
     */
    public void downloadDrawing(String cloudDrawingId,
                                final AsyncCallback<FirebaseCloudDrawing> callback) {
        DatabaseReference cloudDrawingRef = FirebaseDatabase.getInstance()
                .getReference(URI_CLOUD_DRAWINGS)
                .child(cloudDrawingId);
        cloudDrawingRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseCloudDrawing cloudDrawing = dataSnapshot.getValue(FirebaseCloudDrawing.class);
                callback.success(cloudDrawing);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only a cancelled read, such as one denied by database rules, reaches failure.
                callback.failure(databaseError.toException());
            }

        });
    }

    /**
     * Takes the ids and thumbnail paths as stored in a FirebaseCloudDrawingMeta. Only removal of
     * the drawing node can fail the call; the thumbnail and metadata deletes are started without
     * waiting, so success is reported before they finish.
     */
    public void deleteCloudDrawing(final String metaId, String cloudDrawingId,
                                   final String cloudDrawingThumbnailUri,
                                   final String serializedPageThumbnailUris,
                                   final AsyncCallback<Void> callback) {
        DatabaseReference cloudDrawingRef = FirebaseDatabase.getInstance()
                .getReference(URI_CLOUD_DRAWINGS)
                .child(cloudDrawingId);
        cloudDrawingRef.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                if (cloudDrawingThumbnailUri != null) {
                    // The stored value is the path uploadFileToStorage returned, resolved under
                    // the bucket root by getImageReference.
                    StorageReference drawingThumbnailRef = getImageReference(cloudDrawingThumbnailUri);
                    drawingThumbnailRef.delete();
                }

                Type mapType = new TypeToken<Map<String, String>>() {}.getType();
                // serializedPageThumbnailUris must hold JSON: Gson returns null for a null string,
                // and calling values() on that result throws.
                Map<String, String> pageThumbnailUriData = new Gson().fromJson(serializedPageThumbnailUris, mapType);
                List<String> pageThumbnailUris = new ArrayList<>(pageThumbnailUriData.values());
                if (!pageThumbnailUris.isEmpty()) {
                    for (String pageThumbnailUri : pageThumbnailUris) {
                        StorageReference pageThumbnailRef = getImageReference(pageThumbnailUri);
                        pageThumbnailRef.delete();
                    }
                }

                // The metadata node is removed only after the drawing node is gone, and its own
                // result is not awaited before success is reported.
                DatabaseReference cloudDrawingMetaRef = FirebaseDatabase.getInstance()
                        .getReference(URI_CLOUD_DRAWINGS_META)
                        .child(metaId);
                cloudDrawingMetaRef.removeValue();
                callback.success(null);
            }

        }).addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception e) {
                callback.failure(e);
            }

        });
    }

    /**
     * Returns every metadata entry in one read, in the order the snapshot lists its children; for
     * pushed keys that is the order they were created.
     */
    public void loadDrawingsMeta(final AsyncCallback<List<FirebaseCloudDrawingMeta>> callback) {
        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference cloudDrawingsRef = databaseRef.child(URI_CLOUD_DRAWINGS_META);
        cloudDrawingsRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<FirebaseCloudDrawingMeta> cloudDrawingMetaList = new ArrayList<>();
                for (DataSnapshot cloudDrawingMetaData : dataSnapshot.getChildren()) {
                    FirebaseCloudDrawingMeta cloudDrawingMeta = cloudDrawingMetaData
                            .getValue(FirebaseCloudDrawingMeta.class);
                    // The id is not part of the stored value, so it is copied from the child key;
                    // deleteCloudDrawing needs it as metaId.
                    cloudDrawingMeta.setId(cloudDrawingMetaData.getKey());
                    cloudDrawingMetaList.add(cloudDrawingMeta);
                }
                callback.success(cloudDrawingMetaList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.failure(databaseError.toException());
            }

        });
    }

    /**
     * Follows the same one-shot pattern over users, taking each user's id from its child key.
     */
    public void loadUsers(final AsyncCallback<List<ArmboardUserData>> callback) {
        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference cloudDrawingsRef = databaseRef.child(URI_USERS);
        cloudDrawingsRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<ArmboardUserData> armboardUsers = new ArrayList<>();
                for (DataSnapshot armboardUserData : dataSnapshot.getChildren()) {
                    ArmboardUserData user = armboardUserData.getValue(ArmboardUserData.class);
                    user.setUserId(armboardUserData.getKey());
                    armboardUsers.add(user);
                }
                callback.success(armboardUsers);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.failure(databaseError.toException());
            }
        });
    }

    /**
     * Builds a reference without any network call; imagePath is relative to the bucket root.
     */
    public StorageReference getImageReference(String imagePath) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageReference = storage.getReferenceFromUrl(URI_CLOUD_STORAGE);
        StorageReference imageReference = storageReference.child(imagePath);
        return  imageReference;
    }

    /**
     * Points at cloud-profile-images/userId, the same path that updateProfileImageIfNeeded uploads
     * to and removeProfileImage deletes.
     */
    public StorageReference getProfileImageReference(String userId) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageReference = storage.getReferenceFromUrl(URI_CLOUD_STORAGE);
        StorageReference profileImageReference = storageReference
                .child(FirebaseCloudUtility.URI_CLOUD_PROFILE_IMAGES).child(userId);
        return profileImageReference;
    }

    /**
     * Uploads the local file when the stored image was created before the file was last modified,
     * or when no stored image exists. For example, a stored creation time of 1000 ms against a
     * file change at 2000 ms triggers an upload, and the reverse leaves storage as it is.
     */
    public void updateProfileImageIfNeeded(String userId, final File profileImageFile) {
        final String profilePictureUri = FirebaseCloudUtility.URI_CLOUD_PROFILE_IMAGES
                + "/" + userId;
        StorageReference profileImageReference = FirebaseStorage.getInstance()
                .getReferenceFromUrl(FirebaseCloudUtility.URI_CLOUD_STORAGE + "/" + profilePictureUri);
        profileImageReference.getMetadata()
                .addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {

                    @Override
                    public void onSuccess(StorageMetadata storageMetadata) {
                        if (storageMetadata.getCreationTimeMillis()
                                < profileImageFile.lastModified()) {
                            uploadFileToStorage(profileImageFile, profilePictureUri);
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception exception) {
                // Only a not-found error means there is no image yet; any other failure, such as a
                // network error, leaves storage unchanged.
                if (exception instanceof StorageException) {
                    int errorCode = ((StorageException) exception).getErrorCode();
                    if (errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                        uploadFileToStorage(profileImageFile, profilePictureUri);
                    }
                }
            }
        });
    }

    /**
     * The delete is started with no listeners, so the caller learns nothing about a missing image
     * or a failed delete.
     */
    public void removeProfileImage(String userId) {
        StorageReference profileImageReference = FirebaseStorage.getInstance()
                .getReferenceFromUrl(FirebaseCloudUtility.URI_CLOUD_STORAGE + "/"
                        + FirebaseCloudUtility.URI_CLOUD_PROFILE_IMAGES + "/" + userId);
        profileImageReference.delete();
    }

    /**
     * Starts the upload and returns the reference's path at once, without waiting for the upload
     * to finish or checking that it succeeded. It returns null only when the file can't be opened.
     */
    private String uploadFileToStorage(File file, String uri) {
        StorageReference imageReference = FirebaseStorage.getInstance()
                .getReferenceFromUrl(URI_CLOUD_STORAGE + "/" + uri);

        String result = null;
        try {
            InputStream input = new FileInputStream(file);
            imageReference.putStream(input);
            result = imageReference.getPath();
        } catch (FileNotFoundException e) {
            // Intentionally ignored
        }

        return result;
    }

}
