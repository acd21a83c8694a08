/*
 * Reports HWDiskStore.getReadBytes() for the disk named at construction. The base class finds that
 * disk on each read, and measure simply delegates to the public getReadBytes helper.
 */
package gauges.disk;

import gauges.base.DiskGauge;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class DiskReadBytesGauge extends DiskGauge<Long> {

    public DiskReadBytesGauge(HardwareAbstractionLayer hardware, String diskName, String metricName) {
        super(hardware, diskName, metricName);
    }

    public Long getReadBytes(HWDiskStore store) {
        return store.getReadBytes();
    }

    @Override
    public Long measure(HWDiskStore diskStore) {
        return getReadBytes(diskStore);
    }
}
