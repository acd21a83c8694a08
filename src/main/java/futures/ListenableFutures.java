package futures;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for Guava futures; callbacks without an executor run on the completing thread.
 */
public final class ListenableFutures {

    private static final Logger log = LoggerFactory.getLogger(ListenableFutures.class);

    private ListenableFutures() {
    }

    /**
     * Completes with null when the future succeeds, and fails with it.
     */
    public static ListenableFuture<Void> asVoid(final ListenableFuture<?> future) {
        return asVoid(future, MoreExecutors.directExecutor());
    }

    private static ListenableFuture<Void> asVoid(final ListenableFuture<?> future, final Executor executor) {
        // Only success is mapped, to null. A failure passes through unchanged, and its cause is
        // kept.
        return Futures.transform(future, result -> null, executor);
    }

    public static <T> void addCallback(final ListenableFuture<T> future, final FutureCallback<? super T> callback) {
        // directExecutor runs the callback on the thread that completes the future, or right away
        // on this thread if the future is already done.
        Futures.addCallback(future, callback, MoreExecutors.directExecutor());
    }

    /**
     * Nobody waits for the future; a failure is only logged.
     */
    public static void fireAndForget(final ListenableFuture<?> future) {
        // Success needs no action. The callback exists so that a failure is logged rather than
        // lost.
        addCallback(future, new FutureCallback<Object>() {
            @Override
            public void onSuccess(@Nullable final Object result) {
            }

            @Override
            public void onFailure(final Throwable t) {
                log.warn("Background operation failed", t);
            }
        });
    }

    /**
     * Completes when all futures have succeeded, and fails as soon as one fails.
     */
    public static ListenableFuture<Void> allAsVoid(final Iterable<? extends ListenableFuture<?>> futures) {
        // allAsList fails as soon as any input fails. An empty input completes at once with
        // success.
        return asVoid(Futures.allAsList(futures));
    }

    /**
     * Like allAsVoid, with the completion run on the executor.
     */
    public static ListenableFuture<Void> allAsVoidUsing(final List<? extends ListenableFuture<?>> futures, final Executor executor) {
        // Only the final mapping to null runs on the executor; the inputs complete wherever they
        // complete.
        return asVoid(Futures.allAsList(futures), executor);
    }

    /**
     * Combines the Boolean answers into one future that fails when any of them fails.
     */
    public static ListenableFuture<Void> combine(final List<ListenableFuture<Boolean>> futures) {
        // The Boolean values are dropped, so an answer of false still counts as success.
        return allAsVoid(futures);
    }
}
