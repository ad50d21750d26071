package com.zalrorex.liveboard.util

/**
 * The adapters import the circle crop from util; it lives in util.image.
 */
typealias CoilCircleTransformation = com.zalrorex.liveboard.util.image.CoilCircleTransformation
