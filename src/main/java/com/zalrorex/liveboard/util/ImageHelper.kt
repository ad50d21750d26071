package com.zalrorex.liveboard.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayInputStream

object ImageHelper {

    /**
     * Flag 0 is Base64.DEFAULT, the standard alphabet with padding. Null when the bytes are not an
     * image.
     */
    fun decodeBase64(input: String?): Bitmap? {
        return BitmapFactory.decodeStream(ByteArrayInputStream(Base64.decode(input, 0)))
    }

}
