/*
 * Wraps Coil's singleton image loader in suspend helpers that build a request, execute it and
 * return a Drawable or throw. It also adds a factory for a Markwon plugin that loads markdown
 * images. get and prepare build their requests from the global application, so it must be assigned
 * before they run. getCircleDrawableWithPlaceHolder uses the context passed to it instead.
 */
package com.zalrorex.liveboard.util.image

import android.app.Application
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import coil.Coil
import coil.ImageLoader
import coil.memory.MemoryCache
import coil.request.Disposable
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import io.noties.markwon.image.AsyncDrawable
import io.noties.markwon.image.coil.CoilImagesPlugin

/**
 * Sometimes we need to load a drawable using Coil directly
 */
var application: Application? = null

suspend inline fun Coil.get(builder: ImageRequest.Builder.() -> ImageRequest.Builder): Drawable {
    val request = ImageRequest.Builder(application!!).builder().build()
    val imageLoader = Coil.imageLoader(request.context)
    val result = imageLoader.execute(request)

    // ImageResult has only these two subclasses, so the when needs no else branch. A failed load
    // rethrows the loader's throwable.
    return when (result) {
        is SuccessResult -> result.drawable
        is ErrorResult -> throw result.throwable
    }
}

suspend inline fun Coil.getCircleDrawableWithPlaceHolder(context: Context, data: String?, defaultIcon: Drawable): Drawable {
    val request = ImageRequest.Builder(context)
        .data(data)
        .transformations(CoilCircleTransformation())
        .placeholder(defaultIcon)
        .error(defaultIcon)
        .fallback(defaultIcon)
        .build()
    val imageLoader = Coil.imageLoader(request.context)
    val result = imageLoader.execute(request)

    return when (result) {
        is SuccessResult -> {
            val bitmap = (result.drawable as BitmapDrawable).bitmap!!
            BitmapDrawable(context.resources, bitmap)
        }
        is ErrorResult -> {
            // fallback was set to defaultIcon above, so a failed load returns defaultIcon instead
            // of throwing.
            if (request.fallback != null) {
                request.fallback!!
            } else {
                throw result.throwable
            }
        }
    }
}

suspend inline fun Coil.prepare(builder: ImageRequest.Builder.() -> ImageRequest.Builder) {
    val request = ImageRequest.Builder(application!!).builder().build()
    val imageLoader = Coil.imageLoader(request.context)
    // The result is dropped, because the call only warms Coil's caches. A failed load ends as an
    // ErrorResult, not an exception.
    imageLoader.execute(request)
}

fun Context.getMarkdownCoinPlugin(): CoilImagesPlugin {
    val imageLoader = ImageLoader.Builder(this)
        .memoryCache {
            // maxSizePercent(1.0) lets the memory cache grow to all the memory Coil treats as
            // available to the app. Each call to this function builds a separate loader and a
            // separate cache.
            MemoryCache.Builder(this)
                .maxSizePercent(1.0)
                .build()
        }
        .crossfade(true)
        .build()

    return CoilImagesPlugin.create (
        object : CoilImagesPlugin.CoilStore {
            override fun load(drawable: AsyncDrawable): ImageRequest {
                // Each markdown image gets a request for its destination, inherits the loader's
                // defaults, and is sized 300dp wide with a free height by
                // MarkdownCoilSizeResolver.
                return ImageRequest.Builder(this@getMarkdownCoinPlugin)
                    .defaults(imageLoader.defaults)
                    .data(drawable.destination)
                    .size(MarkdownCoilSizeResolver(this@getMarkdownCoinPlugin))
                    .crossfade(true)
                    .build()
            }

            override fun cancel(disposable: Disposable) {
                disposable.dispose()
            }
        },
        imageLoader
    )
}
