/*
 * Reports HWDiskStore.getTransferTime() for the disk named at construction. The base class finds
 * that disk on each read, and measure simply delegates to the public getTransferTime helper.
 */
package gauges.disk;

import gauges.base.DiskGauge;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class DiskTransferTimeGauge extends DiskGauge<Long> {

    public DiskTransferTimeGauge(HardwareAbstractionLayer hardware, String diskName, String metricName) {
        super(hardware, diskName, metricName);
    }

    public Long getTransferTime(HWDiskStore store) {
        return store.getTransferTime();
    }

    @Override
    public Long measure(HWDiskStore diskStore) {
        return getTransferTime(diskStore);
    }
}
