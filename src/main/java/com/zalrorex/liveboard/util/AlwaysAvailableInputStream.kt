/*
 * Gives out an InputStream for the content URI in SUri. It reuses the open stream when that stream
 * supports reset, and otherwise reopens through the application's ContentResolver. All three
 * methods share the one inputStream field.
 */
package com.zalrorex.liveboard.util

import java.io.IOException
import java.io.InputStream

class AlwaysAvailableInputStream(
    private val sUri: SUri
) {

    private var inputStream: InputStream? = null

    @Throws(IOException::class)
    fun getStream(): InputStream {
        // Rewind the open stream when possible, otherwise close it and open a fresh one
        inputStream?.let { inputStream ->
            if (inputStream.markSupported()) {
                inputStream.reset()
                return inputStream
            } else {
                inputStream.close()
            }
        }

        // A null from openInputStream is stored first, then !! throws NullPointerException.
        return sUri.application.contentResolver.openInputStream(sUri.uri).also {
            inputStream = it
        }!!
    }


    @Throws(IOException::class)
    fun available(): Int = inputStream?.available() ?: getStream().available()


    fun closeStream() {
        inputStream?.close()
    }

}
