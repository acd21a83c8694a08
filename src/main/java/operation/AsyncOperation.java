package operation;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.function.Function;

/**
 * The answer that a node will give to a request sent to it.
 */
public class AsyncOperation<T> {

    private final ListenableFuture<?> answer;
    private final Class<T> answerType;

    public AsyncOperation(final ListenableFuture<?> answer, final Class<T> answerType) {
        this.answer = answer;
        this.answerType = answerType;
    }

    /**
     * The future of the answer as the mapper maps it; it fails when the request failed.
     */
    public <R> ListenableFuture<R> map(final Function<? super T, ? extends R> mapper) {
        // A failed cast fails the returned future with a ClassCastException. The mapper runs on
        // the thread that completes the answer, or on the caller's thread when the answer is
        // already done.
        return Futures.transform(answer, result -> mapper.apply(answerType.cast(result)), MoreExecutors.directExecutor());
    }
}
