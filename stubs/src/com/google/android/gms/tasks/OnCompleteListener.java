// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks), not the real
// library: no registry here serves it. Only what the app calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
