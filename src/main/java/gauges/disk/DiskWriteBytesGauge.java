/*
 * Reports HWDiskStore.getWriteBytes() for the disk named at construction. The base class finds
 * that disk on each read, and measure simply delegates to the public getWriteBytes helper.
 */
package gauges.disk;

import gauges.base.DiskGauge;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class DiskWriteBytesGauge extends DiskGauge<Long> {

    public DiskWriteBytesGauge(HardwareAbstractionLayer hardware, String diskName, String metricName) {
        super(hardware, diskName, metricName);
    }

    public Long getWriteBytes(HWDiskStore store) {
        return store.getWriteBytes();
    }

    @Override
    public Long measure(HWDiskStore diskStore) {
        return getWriteBytes(diskStore);
    }
}
