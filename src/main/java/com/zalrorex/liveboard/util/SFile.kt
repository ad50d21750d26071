/*
 * Wraps a file as a Source whose toString shows the file path.
 */
package com.zalrorex.liveboard.util

import java.io.File

class SFile(val file: File) : Source() {
    override fun toString(): String {
        return "file: $file"
    }
}
