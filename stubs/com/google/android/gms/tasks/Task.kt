/*
 * Stand-in for Google Play services' Task (the Firebase stand-ins' answer): completes once, and
 * hands its outcome to each listener on the main thread, listeners added after completion too.
 * The activity given with a listener is not watched: the listener stays until the task completes.
 */
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<(Task<T>) -> Unit>()
    private var complete = false

    var exception: Exception? = null
        private set
    val isSuccessful: Boolean get() = complete && exception == null

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> =
        whenComplete { listener.onComplete(it) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        whenComplete { task -> task.exception?.let { listener.onFailure(it) } }

    /** Completes the task on the main thread, failed when given the exception that failed it. */
    fun completeLater(exception: Exception?) {
        main.post {
            this.exception = exception
            complete = true
            listeners.forEach { it(this) }
            listeners.clear()
        }
    }

    private fun whenComplete(action: (Task<T>) -> Unit): Task<T> {
        if (complete) main.post { action(this) } else listeners.add(action)
        return this
    }
}
