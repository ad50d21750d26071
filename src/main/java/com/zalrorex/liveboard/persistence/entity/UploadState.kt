/*
 * Upload progress of a recording, saved by ordinal as 0, 1 or 2.
 */
package com.zalrorex.liveboard.persistence.entity

enum class UploadState {
    NOT_UPLOADED,
    UPLOADING,
    UPLOADED
}
