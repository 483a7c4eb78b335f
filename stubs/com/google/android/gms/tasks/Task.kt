// Stand-in for Google Play services' Task: a task that is already done, with a result or a failure.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
  fun onSuccess(result: T)
}

fun interface OnFailureListener {
  fun onFailure(e: Exception)
}

class Task<T>(private val result: T?, private val exception: Exception?) {
  @Suppress("UNCHECKED_CAST")
  fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply {
    if (exception == null) listener.onSuccess(result as T)
  }

  fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { exception?.let(listener::onFailure) }
}
