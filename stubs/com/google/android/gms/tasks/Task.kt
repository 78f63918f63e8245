// Stand-in for Google Play services' Task, served only from Google's own repository: a task that
// is already complete, with just the members that kotlinx.coroutines.tasks.await calls.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnCompleteListener<T> {
  fun onComplete(task: Task<T>)
}

class Task<T>(private val value: T?, val exception: Exception? = null) {
  val isComplete = true
  val isCanceled = false

  /**
   * On failure this gives null; Play services' Task throws.
   */
  @Suppress("UNCHECKED_CAST")
  val result: T
    get() = value as T

  fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>) = apply {
    executor.execute { listener.onComplete(this) }
  }
}
