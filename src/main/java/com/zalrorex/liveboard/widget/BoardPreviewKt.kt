/*
 * Starts a Coil load of arbitrary data into a BoardPreview through DrawableTarget, letting the
 * optional builder adjust the request first.
 */
@file:JvmName("BoardPreviewKt")

package com.zalrorex.liveboard.widget

import coil.ImageLoader
import coil.request.LoadRequestBuilder
import coil.request.RequestDisposable

inline fun BoardPreview.loadAny(
    data: Any?,
    imageLoader: ImageLoader,
    builder: LoadRequestBuilder.() -> LoadRequestBuilder = { this }
): RequestDisposable = imageLoader.execute(LoadRequestBuilder(context).data(data).target(DrawableTarget(this)).builder().build())
