/*
 * Reports HWDiskStore.getReads() for the disk named at construction. The base class finds that
 * disk on each read, and measure simply delegates to the public getReads helper.
 */
package gauges.disk;

import gauges.base.DiskGauge;

import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class DiskReadCountGauge extends DiskGauge<Long> {

    public DiskReadCountGauge(HardwareAbstractionLayer hardware, String diskName, String metricName) {
        super(hardware, diskName, metricName);
    }

    public Long getReads(HWDiskStore store) {
        return store.getReads();
    }

    @Override
    public Long measure(HWDiskStore diskStore) {
        return getReads(diskStore);
    }
}
