/*
 * Keeps a user's stored first and last name in step with the given values: it reads each field
 * once under users/userId and writes only the fields that differ. The two fields are read and
 * written independently, so one can change while the other's read is cancelled.
 */
package com.zalrorex.liveboard.network.firebase;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseDatabaseUtility {

    private static final String URI_USER_FIRST_NAME = "firstName";
    private static final String URI_USER_LAST_NAME = "lastName";
    private static final String URI_USERS = "users";

    /**
     * TextUtils.equals treats two nulls as equal, so a null name against a missing field writes
     * nothing. A stored "Ann" against a given "Anna" rewrites only firstName.
     */
    public static void updateUserNameIfNeeded(String userId, final String firstName,
                                              final String lastName) {
        DatabaseReference userReference = FirebaseDatabase.getInstance()
                .getReference(URI_USERS)
                .child(userId);
        userReference.child(URI_USER_FIRST_NAME)
                .addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!TextUtils.equals(dataSnapshot.getValue(String.class), firstName)) {
                    // Writes through the snapshot's own reference, which is the same
                    // users/userId/firstName path that was read.
                    dataSnapshot.getRef().setValue(firstName);
                }
            }

            // A cancelled read is dropped silently, leaving that field unchanged.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });

        userReference.child(URI_USER_LAST_NAME)
                .addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!TextUtils.equals(dataSnapshot.getValue(String.class), lastName)) {
                    dataSnapshot.getRef().setValue(lastName);
                }
            }

            // As for the first name, a cancelled read leaves lastName unchanged.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

        });
    }

}
