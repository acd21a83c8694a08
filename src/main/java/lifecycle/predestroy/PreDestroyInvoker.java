package lifecycle.predestroy;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.spi.annotations.NotNull;

import concurrent.NamedThreadFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects methods to run on shutdown and runs them concurrently; registration order does not fix
 * execution order.
 */
@Singleton
public class PreDestroyInvoker {

    private static final Logger log = LoggerFactory.getLogger(PreDestroyInvoker.class);

    private final List<PreDestroyEntry> registrations;

    PreDestroyInvoker() {
        // Synchronized so register can be called from several threads.
        this.registrations = Collections.synchronizedList(new ArrayList<PreDestroyEntry>());
    }

    /**
     * Registers a method as a preDestroy method.
     * @param method the method that shall be invoked at shutdown.
     * @param target the object that this shall be invoked on.
     */
    public void register(@NotNull final Method method, @NotNull final Object target){
        Preconditions.checkNotNull(method);
        Preconditions.checkNotNull(target);

        registrations.add(new PreDestroyEntry(method, target));
    }

    /**
     * Invokes all registered preDestroy methods on a pool of three threads.
     * The returned future completes when all invocations have finished.
     */
    public ListenableFuture<?> invokePreDestroyMethods() {
        // A new pool of three threads is created on every call; it is shut down once every
        // invocation is submitted, so its threads end when the invocations finish.
        final ListeningExecutorService invokeExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(3, NamedThreadFactory.create("PreDestroy-%d")));

        final List<ListenableFuture<?>> invocations = new ArrayList<>();

        // Iterating a synchronized list is not itself synchronized, so the loop holds the list's
        // lock; a register during it waits until all invocations are submitted.
        synchronized (registrations) {
            for (final PreDestroyEntry entry : registrations) {
                ListenableFuture<?> future = invokeExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Methods are invoked with no arguments, so only parameterless methods can
                            // be registered.
                            entry.getMethod().invoke(entry.getTarget());
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            // Reflection failures are logged and swallowed, so one failing method
                            // neither stops the others nor fails the joined future.
                            log.error("Could not execute preDestroy method for class {}", entry.getTarget().getClass(), e);
                        }

                    }
                });
                invocations.add(future);
            }
        }
        invokeExecutor.shutdown();

        // With no registrations allAsList completes at once with an empty list.
        return Futures.allAsList(invocations);

    }

    private static final class PreDestroyEntry {
        private final Method method;
        private final Object target;

        public PreDestroyEntry(@NotNull final Method method, @NotNull final Object target) {
            this.method = method;
            this.target = target;
        }

        public Method getMethod() {
            return method;
        }

        public Object getTarget() {
            return target;
        }
    }

}
