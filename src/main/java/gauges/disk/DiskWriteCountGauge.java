/*
 * Reports HWDiskStore.getWrites() for the disk named at construction. The base class finds that
 * disk on each read, and measure simply delegates to the public getWrites helper.
 */
package gauges.disk;

import gauges.base.DiskGauge;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class DiskWriteCountGauge extends DiskGauge<Long> {

    public DiskWriteCountGauge(HardwareAbstractionLayer hardware, String diskName, String metricName) {
        super(hardware, diskName, metricName);
    }

    public Long getWrites(HWDiskStore store) {
        return store.getWrites();
    }

    @Override
    public Long measure(HWDiskStore diskStore) {
        return getWrites(diskStore);
    }
}
