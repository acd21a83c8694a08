package task;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import concurrent.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

/**
 * A task that handles one request and completes its result future; the callbacks tell how the
 * request went.
 *
 * @param <T> the type of the result
 * @param <R> the type of the request
 */
public abstract class AbstractRequestTask<T, R> {

    private static final long RETRY_DELAY_MILLIS = 100;

    /**
     * One thread is shared by every task of every subclass, so all retries run one at a time and a
     * slow one delays the rest.
     */
    private static final ScheduledExecutorService retryScheduler =
            Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.create("RequestTask-Retry-%d"));

    protected R request;
    protected final SettableFuture<T> resultFuture = SettableFuture.create();

    /**
     * Hands the task its request and executes it.
     *
     * @return the future of the task's result
     */
    public ListenableFuture<T> start(final R request) {
        // Set before execute reads it. resultFuture completes only once, so a second start cannot
        // change the first result.
        this.request = request;
        execute();
        return resultFuture;
    }

    public abstract void execute();

    public abstract void onSuccess(@Nullable T result);

    public abstract void onRedirect();

    public abstract void onBusy();

    public abstract void onRetry();

    public abstract void onTimeout();

    public abstract void onFailure();

    /**
     * Runs the runnable after a short delay.
     */
    protected void retryLater(final Runnable runnable) {
        retryScheduler.schedule(runnable, RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    protected void finishWithTimeout(final Class<T> resultType) {
        // If resultFuture is already complete, this exception is dropped and the first result
        // stands.
        resultFuture.setException(new TimeoutException(getClass().getSimpleName() + ": the request timed out, no " + resultType.getSimpleName() + " result"));
    }

    protected void finishWithFailure(final Class<T> resultType) {
        resultFuture.setException(new IllegalStateException(getClass().getSimpleName() + ": the request failed, no " + resultType.getSimpleName() + " result"));
    }
}
