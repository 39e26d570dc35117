/*
 * Stand-in for Google's code scanner: the task of one scan. It ends once, with a result or, when
 * nothing was recognised, as cancelled; a listener added with d (success) or c (cancelled) runs on
 * its executor when the task ended its way. The stand-in scanner does not fail, so a failure
 * listener added with a never runs.
 */
package l0;

import java.util.concurrent.Executor;

public final class q_2 {
    private final Object result;

    public interface OnSuccess {
        void onSuccess(Object result);
    }

    public interface OnFailure {
        void onFailure(Object error);
    }

    public interface OnCanceled {
        void onCanceled();
    }

    /** A task that ended with result, or, with none, as cancelled. */
    public q_2(Object result) {
        this.result = result;
    }

    public q_2 d(Executor executor, OnSuccess listener) {
        if (result != null) executor.execute(() -> listener.onSuccess(result));
        return this;
    }

    public q_2 a(Executor executor, OnFailure listener) {
        return this;
    }

    public q_2 c(Executor executor, OnCanceled listener) {
        if (result == null) executor.execute(listener::onCanceled);
        return this;
    }
}
