// Stand-in for Play services tasks (com.google.android.gms:play-services-tasks): the result of an
// asynchronous job, finished once with a result or an exception.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
