package com.zalrorex.liveboard.network.firebase;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/**
 * Basically acts like a wrapper class for firebase database/storage because they require basic setup
 * that are needed for operations
 */
public class FirebaseCloudHelper {

    private DatabaseReference mDatabaseReference;
    private StorageReference mStorageReference;

    public FirebaseCloudHelper(String storageUrl){
        mStorageReference          = FirebaseStorage.getInstance().getReferenceFromUrl(storageUrl);
        mDatabaseReference         = FirebaseDatabase.getInstance().getReference();
    }

    public StorageReference getProfileImageReference(String name){
        return mStorageReference.child("cloud-profile-images").child(name);
    }
}
