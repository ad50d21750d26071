/*
 * Upload progress of a recording, stored as its ordinal from 0 to 2.
 */
package com.zalrorex.liveboard.persistence.room.entity

enum class UploadState {
    NOT_UPLOADED,
    UPLOADING,
    UPLOADED
}
