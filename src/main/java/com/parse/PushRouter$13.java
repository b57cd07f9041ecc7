package com.parse;

import a.Continuation;
import a.Task;

final class PushRouter$13 implements Continuation<Void, Void> {
    @Override
    public Void then(Task<Void> task) {
        // Only a faulted task is handed on to the background executor
        if (task.isFaulted()) {
            Task.BACKGROUND_EXECUTOR.execute(new PushRouter$13$1(this, task));
        }
        // Returning null lets the chained task succeed even when this one faulted.
        return null;
    }
}
