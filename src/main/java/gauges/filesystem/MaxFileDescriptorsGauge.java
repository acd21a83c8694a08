/*
 * Reports FileSystem.getMaxFileDescriptors() as a Long. Measure delegates to the public
 * getMaxFileDescriptors helper, and the base class returns null if that call throws.
 */
package gauges.filesystem;

import gauges.base.FileSystemGauge;

import oshi.software.os.FileSystem;

public class MaxFileDescriptorsGauge extends FileSystemGauge<Long> {

    public MaxFileDescriptorsGauge(FileSystem fileSystem, String metricName) {
        super(fileSystem, metricName);
    }

    public Long getMaxFileDescriptors(FileSystem fileSystem) {
        return fileSystem.getMaxFileDescriptors();
    }

    @Override
    public Long measure(FileSystem fileSystem) {
        return getMaxFileDescriptors(fileSystem);
    }
}
