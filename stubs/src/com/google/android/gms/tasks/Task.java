// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks), not the real
// library: no registry here serves it. Only what the app calls.
package com.google.android.gms.tasks;

/** The result of an operation; listeners added after completion are called at once. */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
