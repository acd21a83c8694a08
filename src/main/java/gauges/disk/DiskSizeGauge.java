/*
 * Reports HWDiskStore.getSize() for the disk named at construction. The base class finds that disk
 * on each read, and measure simply delegates to the public getSize helper.
 */
package gauges.disk;

import gauges.base.DiskGauge;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class DiskSizeGauge extends DiskGauge<Long> {

    public DiskSizeGauge(HardwareAbstractionLayer hardware, String diskName, String metricName) {
        super(hardware, diskName, metricName);
    }

    public Long getSize(HWDiskStore store) {
        return store.getSize();
    }

    @Override
    public Long measure(HWDiskStore diskStore) {
        return getSize(diskStore);
    }
}
