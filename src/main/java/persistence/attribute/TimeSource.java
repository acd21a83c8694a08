package persistence.attribute;

/**
 * The time of a write, and whether it may overwrite a value stored earlier.
 */
public interface TimeSource {

    /**
     * The wall clock; it always allows the overwrite.
     */
    TimeSource SYSTEM = new TimeSource() {
        @Override
        public long now() {
            return System.currentTimeMillis();
        }

        @Override
        public boolean allowsOverwrite(final long storedTimestamp) {
            // Ignores the stored time, so even a value stamped later than now is replaced.
            return true;
        }
    };

    long now();

    boolean allowsOverwrite(long storedTimestamp);
}
