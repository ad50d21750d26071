/*
 * A parcelable set of screen modes for assessment content: dashboard, tutor, and a student either
 * before starting or after finishing.
 */
package com.zalrorex.liveboard.pages.fragments.assessment

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
sealed class ContentType : Parcelable {
    @Parcelize
    object Dashboard : ContentType()

    @Parcelize
    sealed class Student : ContentType() {
        @Parcelize
        object ToStart : Student()

        @Parcelize
        object Finished : Student()
    }

    @Parcelize
    object Tutor : ContentType()
}
