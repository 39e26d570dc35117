/*
 * Stand-in for Google's code scanner: the task of one scan. It ends once, with a result, a
 * failure or a cancel; each listener added with d (success), a (failure) or c (cancelled) runs on
 * its executor when the task ended its way.
 */
package l0;

import java.util.concurrent.Executor;

public final class q_2 {
    private final Object result;
    private final Exception failure;

    public interface OnSuccess {
        void onSuccess(Object result);
    }

    public interface OnFailure {
        void onFailure(Object error);
    }

    public interface OnCanceled {
        void onCanceled();
    }

    /** A task that ended with result, with failure, or, with neither, as cancelled. */
    public q_2(Object result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public q_2 d(Executor executor, OnSuccess listener) {
        if (result != null) executor.execute(() -> listener.onSuccess(result));
        return this;
    }

    public q_2 a(Executor executor, OnFailure listener) {
        if (failure != null) executor.execute(() -> listener.onFailure(failure));
        return this;
    }

    public q_2 c(Executor executor, OnCanceled listener) {
        if (result == null && failure == null) executor.execute(listener::onCanceled);
        return this;
    }
}
