package bucket;

/**
 * Maps keys to buckets.
 */
public final class BucketUtil {

    private BucketUtil() {
    }

    /**
     * The bucket of the key, in [0, bucketCount); the same key always lands in the same bucket.
     */
    public static int getBucket(final String key, final int bucketCount) {
        // floorMod, unlike %, keeps negative hash codes in range: floorMod(-7, 4) is 1.
        return Math.floorMod(key.hashCode(), bucketCount);
    }
}
