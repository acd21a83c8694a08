/*
 * Tests that the pre-destroy invoker runs registered methods on their instances: every method
 * despite one that throws, an empty set completing at once, and methods that register more while
 * the invocation runs.
 */
package lifecycle.predestroy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PreDestroyInvokerTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own invoker
     * and counter.
     */
    private final PreDestroyInvoker invoker = Guice.createInjector().getInstance(PreDestroyInvoker.class);
    private final AtomicInteger closed = new AtomicInteger();

    public void close() {
        closed.incrementAndGet();
    }

    public void fail() {
        throw new IllegalStateException("cannot close");
    }

    /**
     * Registers close on the same invoker while the invocation is running.
     */
    public void registerAnother() throws Exception {
        invoker.register(PreDestroyInvokerTest.class.getMethod("close"), this);
    }

    @Test
    void runsEveryRegisteredMethodEvenWhenOneThrows() throws Exception {
        invoker.register(PreDestroyInvokerTest.class.getMethod("close"), this);
        invoker.register(PreDestroyInvokerTest.class.getMethod("fail"), this);
        // close is registered on both sides of fail, so a count of 2 shows the close after the
        // exception still ran.
        invoker.register(PreDestroyInvokerTest.class.getMethod("close"), this);
        invoker.invokePreDestroyMethods().get(5, TimeUnit.SECONDS);
        assertEquals(2, closed.get());
    }

    @Test
    void nothingRegisteredCompletesAtOnce() {
        assertTrue(invoker.invokePreDestroyMethods().isDone());
    }

    @Test
    void registeringWhileInvokingDoesNotBreakTheLoop() throws Exception {
        // Each of the 5000 methods registers one more close while invoking; the test only asserts
        // that the future completes within 30 seconds.
        for (int i = 0; i < 5000; i++) {
            invoker.register(PreDestroyInvokerTest.class.getMethod("registerAnother"), this);
        }
        invoker.invokePreDestroyMethods().get(30, TimeUnit.SECONDS);
    }
}
