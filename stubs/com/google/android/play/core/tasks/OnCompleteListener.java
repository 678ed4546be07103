// Stand-in for Google Play Core (com.google.android.play.core.tasks): told when a task ends.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
