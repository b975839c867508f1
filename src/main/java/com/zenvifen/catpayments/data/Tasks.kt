package com.zenvifen.catpayments.data

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Espera el resultado de un Task sin bloquear el hilo. */
suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    // Listeners run on the main thread. A coroutine cancelled meanwhile ignores a late result.
    addOnFailureListener { cont.resumeWithException(it) }
}
