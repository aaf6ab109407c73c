// Stand-in for Google Play services' Task (the FCM client here is a stand-in, see README): a
// result that is already there, whose listeners run on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  private final T result;
  private final Handler main = new Handler(Looper.getMainLooper());

  public Task(final T result) { this.result = result; }

  public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
    main.post(() -> listener.onSuccess(result)); return this;
  }
  /** The stand-in's work never fails, so a failure listener is never called. */
  public Task<T> addOnFailureListener(final OnFailureListener listener) { return this; }
}
