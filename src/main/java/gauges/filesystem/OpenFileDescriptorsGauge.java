/*
 * Reports FileSystem.getOpenFileDescriptors() as a Long. Measure delegates to the public
 * getOpenFileDescriptors helper, and the base class returns null if that call throws.
 */
package gauges.filesystem;

import gauges.base.FileSystemGauge;

import oshi.software.os.FileSystem;

public class OpenFileDescriptorsGauge extends FileSystemGauge<Long> {

    public OpenFileDescriptorsGauge(FileSystem fileSystem, String metricName) {
        super(fileSystem, metricName);
    }

    public Long getOpenFileDescriptors(FileSystem fileSystem) {
        return fileSystem.getOpenFileDescriptors();
    }

    @Override
    public Long measure(FileSystem fileSystem) {
        return getOpenFileDescriptors(fileSystem);
    }
}
