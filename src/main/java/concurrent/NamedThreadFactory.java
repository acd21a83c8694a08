package concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factories whose threads are named by a format with a counter. The threads are daemons,
 * since most pools of this library are never shut down.
 */
public final class NamedThreadFactory {

    private NamedThreadFactory() {
    }

    /**
     * @param nameFormat a String.format pattern with one %d for the thread's number, e.g. "Pool-%d"
     */
    public static ThreadFactory create(final String nameFormat) {
        // Daemon threads do not keep the JVM alive. Each call makes a new factory whose counter
        // starts at 0.
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build();
    }
}
