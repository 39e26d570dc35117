/*
 * Stand-in for Google's code scanner: the executor its task listeners run on, which posts to the
 * main thread.
 */
package O;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class n_2 implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
