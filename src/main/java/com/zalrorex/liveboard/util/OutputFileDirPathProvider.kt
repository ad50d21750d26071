/*
 * Supplies logback with the log output directory, read from LogUtils.outputFileDirPath on each
 * request.
 */
package com.zalrorex.liveboard.util

import androidx.annotation.Keep
import ch.qos.logback.core.spi.ContextAwareBase
import ch.qos.logback.core.spi.PropertyDefiner

@Keep
class OutputFileDirPathProvider : ContextAwareBase(), PropertyDefiner {
    override fun getPropertyValue(): String = LogUtils.outputFileDirPath
}
