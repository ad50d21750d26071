/*
 * Turns Retrofit responses wrapped in ApiResponseV2 into Result or ResultN values, using CallError
 * codes to tell the failure paths apart: 1 for a successful response without a payload, 2 for no
 * error body, 3 for an unparsable error body, and -1 for an error the API reported. The
 * make*SafeCall wrappers run a suspend task that usually calls a converter. They turn any thrown
 * Exception into code 4, so callers get a value back instead of an exception.
 */
package com.zalrorex.liveboard.network.rest

import android.util.Log
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.defaultJsonConfiguration
import kotlinx.serialization.builtins.NothingSerializer
import retrofit2.Response
import retrofit2.Retrofit

inline fun <reified T> convertResponse(
    retrofit: Retrofit,
    response: Response<ApiResponseV2<T>>
): Result<T, CallError> {
    // The URL and payload are logged at info level before any branching, so failures are logged
    // too, with a null body.
    val url = response.raw().request.url
    val body = response.body()?.payload

    Log.i("ApiResponse", """{
	url = $url,
	body = $body
}""")

    // A 2xx response still fails with code 1 when the body or its payload is null. For example,
    // HTTP 200 with a null payload yields CallError(1, null, status message).
    if (response.isSuccessful) {
        val errorResponse = response.body()
        return if (errorResponse?.payload != null) {
            Success(errorResponse.payload!!)
        } else {
            Failure(
                CallError(
                    code = 1,
                    apiCode = null,
                    msg = response.message() ?: "Unknown error"
                )
            )
        }
    }

    // The error body is read once as a string. If it is absent, the HTTP status message is used
    // with code 2.
    val errorBody = response.errorBody()?.string() ?: return Failure(
        CallError(
            code = 2,
            apiCode = null,
            msg = response.message() ?: "Unknown error"
        )
    )
    val json = defaultJsonConfiguration
    // NothingSerializer is used because only the error field is read here. A null decode result or
    // a missing error gives code 3.
    val errorResponse = errorBody.decodeToObject(
        ApiResponseV2.serializer(NothingSerializer()),
        json
    )?.error ?: return Failure(
        CallError(
            code = 3,
            apiCode = null,
            msg = "Converting failed"
        )
    )

    // Code -1 marks an error the server sent, with its own code and message copied through.
    val mapError = CallError(
        code = -1,
        apiCode = errorResponse.code,
        msg = errorResponse.message
    )
    return Failure(mapError)
}

inline fun <reified T> convertResponseN(
    retrofit: Retrofit,
    response: Response<ApiResponseV2<T>>
): ResultN<T, CallError> {
    // Unlike convertResponse, a 2xx response with a null body or payload becomes SuccessN(null),
    // not a failure.
    if (response.isSuccessful) return SuccessN(response.body()?.payload)
    val errorBody = response.errorBody() ?: return FailureN(
        CallError(
            code = 2,
            apiCode = null,
            msg = response.message() ?: "Unknown error"
        )
    )
    val errorApi =
        errorBody.string().decodeToObject(ApiResponseV2.serializer(NothingSerializer()), defaultJsonConfiguration)
            ?.error ?: return FailureN(
            CallError(
                code = 3,
                apiCode = null,
                msg = "Converting failed"
            )
        )
    return FailureN(CallError(-1, errorApi.code, errorApi.message))
}

/**
 * For bodiless Void calls only the HTTP status counts, and neither branch carries a value.
 */
fun convertResponse(response: Response<Void>): Result<Any?, Any?> {
    if (response.isSuccessful) return Success(null)
    return Failure(null)
}

/**
 * An Exception thrown by the task, such as an IO failure, becomes code 4 with the
 * connection-failed string resource. A returned Result passes through unchanged.
 */
suspend inline fun <T> makeSafeCall(crossinline task: suspend () -> Result<T, CallError>): Result<T, CallError> =
    try {
        task()
    } catch (e: Exception) {
        Failure(
            CallError(
                code = 4,
                apiCode = null,
                msg = e.message ?: "Unknown network error",
                msgRes = R.string.error_connection_failed
            )
        )
    }

suspend inline fun <T> makeSafeCallN(crossinline task: suspend () -> ResultN<T, CallError>): ResultN<T, CallError> =
    try {
        task()
    } catch (e: Exception) {
        FailureN(
            CallError(
                code = 4,
                apiCode = null,
                msg = e.message ?: "Unknown network error",
                msgRes = R.string.error_connection_failed
            )
        )
    }

/**
 * The caught exception still yields a CallError, stored as the untyped Any? error.
 */
suspend inline fun makeEmptySafeCall(crossinline task: suspend () -> Result<Any?, Any?>): Result<Any?, Any?> =
    try {
        task()
    } catch (e: Exception) {
        Failure(
            CallError(
                code = 4,
                apiCode = null,
                msg = e.message ?: "Unknown network error",
                msgRes = R.string.error_connection_failed
            )
        )
    }
