// Stand-in for Play services tasks (com.google.android.gms:play-services-tasks): the listener
// told when a Task has finished.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
