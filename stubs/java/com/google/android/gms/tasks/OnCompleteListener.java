package com.google.android.gms.tasks;

/** Stand-in for Play services' task listener: hears a finished Task. */
public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
