/*
 * Registers operating-system and own-process gauges into a Dropwizard MetricRegistry, reading the
 * system through OSHI. registerMetrics checks the master switch and the platform, fetches the OS
 * and hardware views, then calls one private method per enabled category in the fixed order
 * process, memory, network, cpu, disk, filesystem. Each of those builds metric names from
 * metricPrefix plus a dotted path, passes that same name into the gauge, and registers it through
 * registerGauge, which logs and drops any registration that throws. Nested try blocks keep a
 * failing gauge, cpu or category from stopping the others, within limits noted at each method.
 */
package metrics.system;

import config.ConfigurationFactory;
import config.ConfigurationService;

import gauges.cpu.CpuIdleGauge;
import gauges.cpu.CpuIowaitGauge;
import gauges.cpu.CpuIrqGauge;
import gauges.cpu.CpuNiceGauge;
import gauges.cpu.CpuSoftirqGauge;
import gauges.cpu.CpuStealGauge;
import gauges.cpu.CpuSysGauge;
import gauges.cpu.CpuTotalGauge;
import gauges.cpu.CpuUserGauge;

import gauges.disk.DiskReadBytesGauge;
import gauges.disk.DiskReadCountGauge;
import gauges.disk.DiskSizeGauge;
import gauges.disk.DiskTransferTimeGauge;
import gauges.disk.DiskWriteBytesGauge;
import gauges.disk.DiskWriteCountGauge;

import gauges.filesystem.MaxFileDescriptorsGauge;
import gauges.filesystem.OpenFileDescriptorsGauge;

import gauges.memory.MemoryAvailableGauge;
import gauges.memory.MemoryTotalGauge;
import gauges.memory.SwapTotalGauge;
import gauges.memory.SwapUsedGauge;

import gauges.network.NetworkBytesReceivedGauge;
import gauges.network.NetworkBytesSentGauge;
import gauges.network.NetworkInErrorsGauge;
import gauges.network.NetworkOutErrorsGauge;
import gauges.network.NetworkPacketsReceivedGauge;
import gauges.network.NetworkPacketsSentGauge;

import gauges.process.ProcessDiskBytesReadGauge;
import gauges.process.ProcessDiskBytesWrittenGauge;
import gauges.process.ProcessKernelTimeGauge;
import gauges.process.ProcessResidentSetSizeGauge;
import gauges.process.ProcessThreadCountGauge;
import gauges.process.ProcessUserTimeGauge;
import gauges.process.ProcessVirtualMemoryGauge;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.sun.jna.Platform;

import java.util.Map;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.FileSystem;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Marked as a single instance for the injector; the constructor takes no arguments and builds its
 * own SystemInfo and configuration handle instead of receiving them.
 */
@Singleton
public class SystemMetricsCollector {

    private static final Logger log = LoggerFactory.getLogger(SystemMetricsCollector.class);

    /**
     * Root of every metric name built here; for example the open descriptor gauge is registered as
     * metricPrefix followed by .file-descriptors.open.
     */
    static final String metricPrefix = "com.hivemq.system.os";

    /**
     * Created once in the constructor; each registerMetrics call asks it again for the operating
     * system and hardware views.
     */
    private final SystemInfo systemInfo;
    /**
     * Supplies the boolean switches that gate the whole collector and each metric category
     * separately.
     */
    private final ConfigurationService config;

    public SystemMetricsCollector() {
        systemInfo = new SystemInfo();
        config = ConfigurationFactory.getInstance();
    }

    /**
     * Registers all metrics that can be fetched from the underlying operating system.
     * This includes metrics for the own process.
     * All metrics that can not be fetched are skipped.
     */
    public void registerMetrics(final MetricRegistry registry) {

        // Master switch: when it is off nothing is registered and the platform is not probed at
        // all.
        if(!config.getBoolean("system.metrics.enabled")) {
            return;
        }

        try{
            // Only Linux and macOS go on; any other OS returns here before OSHI is asked for
            // anything.
            if(!Platform.isLinux() && !Platform.isMac()){
                log.trace("System metrics are only available for Linux operating systems, disabling system metrics");
                return;
            }
        } catch (Exception e){
            // A failure while probing the platform is handled like an unsupported OS: logged at
            // trace level, and nothing is registered.
            log.trace("Not able to intialize system metrics, disabling system metrics", e);
            return;
        }

        // Declared outside the try so both views remain usable after it; their null start values
        // are never read because the catch returns.
        OperatingSystem operatingSystem = null;
        HardwareAbstractionLayer hardwareAbstractionLayer = null;

        try{
            operatingSystem = systemInfo.getOperatingSystem();
            hardwareAbstractionLayer = systemInfo.getHardware();
        } catch(UnsupportedOperationException e){
            // An UnsupportedOperationException from either getter ends registration with no
            // category added.
            log.debug("Operating system {} is not supported for extended OS metrics", Platform.getOSType());
            return;
        }

        // Each category has its own switch and runs in this order; anything escaping a category
        // method, or a failing config lookup, skips every later category, while gauges already
        // registered stay in the registry.
        try{
            if(config.getBoolean("system.metrics.process.enabled")){
                registerProcessMetrics(registry, operatingSystem);
            }

            if(config.getBoolean("system.metrics.memory.enabled")){
                registerMemoryMetrics(registry, hardwareAbstractionLayer);
            }

            if(config.getBoolean("system.metrics.network.enabled")){
                registerNetworkMetrics(registry, hardwareAbstractionLayer);
            }

            if(config.getBoolean("system.metrics.cpu.enabled")){
                registerCpuMetrics(registry, hardwareAbstractionLayer);
            }

            if(config.getBoolean("system.metrics.disk.enabled")){
                registerDiskMetrics(registry, hardwareAbstractionLayer);
            }

            if(config.getBoolean("system.metrics.filesystem.enabled")){
                registerFileSystemMetrics(registry, operatingSystem);
            }

        } catch (Exception e) {
            log.debug("not able to register all extended operating system metrics, ignoring unsupported metrics");
            log.trace("original exception", e);
        }
    }

    /**
     * Registers six gauges per network interface, named after the interface; an interface called
     * eth0 yields metricPrefix + .network-interface.eth0.bytes-received and five siblings. The
     * interface list is read outside any try, so a failure there reaches registerMetrics and skips
     * the cpu, disk and filesystem categories.
     */
    private void registerNetworkMetrics(final MetricRegistry registry, final HardwareAbstractionLayer hardwareAbstractionLayer) {
        NetworkIF[] networkIFs = hardwareAbstractionLayer.getNetworkIFs();

        for(NetworkIF networkIF : networkIFs){
            String intf = networkIF.getName();

            // Registration errors are already absorbed in registerGauge, so this catch handles a
            // throwing gauge constructor: the remaining gauges of this interface are skipped, but
            // the loop goes on with the next interface.
            try{
                registerGauge(registry, metricPrefix + ".network-interface." + intf + ".bytes-received", new NetworkBytesReceivedGauge(hardwareAbstractionLayer, intf, metricPrefix + ".network-interface." + intf + ".bytes-received"));
                registerGauge(registry, metricPrefix + ".network-interface." + intf + ".bytes-sent", new NetworkBytesSentGauge(hardwareAbstractionLayer, intf, metricPrefix + ".network-interface." + intf + ".bytes-sent"));

                registerGauge(registry, metricPrefix + ".network-interface." + intf + ".packets-sent", new NetworkPacketsSentGauge(hardwareAbstractionLayer, intf, metricPrefix + ".network-interface." + intf + ".packets-sent"));
                registerGauge(registry, metricPrefix + ".network-interface." + intf + ".packets-received", new NetworkPacketsReceivedGauge(hardwareAbstractionLayer, intf, metricPrefix + ".network-interface." + intf + ".packets-received"));
                registerGauge(registry, metricPrefix + ".network-interface." + intf + ".in-errors", new NetworkInErrorsGauge(hardwareAbstractionLayer, intf, metricPrefix + ".network-interface." + intf + ".in-errors"));
                registerGauge(registry, metricPrefix + ".network-interface." + intf + ".out-errors", new NetworkOutErrorsGauge(hardwareAbstractionLayer, intf, metricPrefix + ".network-interface." + intf + ".out-errors"));
            } catch(Exception e){
                log.debug("not able to fetch operating system network metrics, ignoring unsupported metrics");
                log.trace("original exception", e);
            }
        }
    }

    /**
     * Four global memory gauges; a constructor that throws stops the gauges after it, while the
     * ones registered before it remain.
     */
    private void registerMemoryMetrics(final MetricRegistry registry, final HardwareAbstractionLayer hardwareAbstractionLayer){
        try{
            registerGauge(registry, metricPrefix + ".global.memory.swap.used", new SwapUsedGauge(hardwareAbstractionLayer, metricPrefix + ".global.memory.swap.used"));
            registerGauge(registry, metricPrefix + ".global.memory.swap.total", new SwapTotalGauge(hardwareAbstractionLayer, metricPrefix + ".global.memory.swap.total"));
            registerGauge(registry, metricPrefix + ".global.memory.total", new MemoryTotalGauge(hardwareAbstractionLayer, metricPrefix + ".global.memory.total"));
            registerGauge(registry, metricPrefix + ".global.memory.available", new MemoryAvailableGauge(hardwareAbstractionLayer, metricPrefix + ".global.memory.available"));
        } catch (Exception e){
            log.debug("not able to fetch operating system memory metrics, ignoring unsupported metrics");
            log.trace("original exception", e);
        }
    }

    /**
     * Looks up the current process by its id before building any gauge; if no process comes back,
     * all seven process gauges are skipped.
     */
    private void registerProcessMetrics(final MetricRegistry registry, final OperatingSystem operatingSystem) {

        // These two calls sit outside the try, so an exception from them propagates to
        // registerMetrics and skips every category after process.
        int processId = operatingSystem.getProcessId();
        OSProcess osProcess = operatingSystem.getProcess(processId);

        if(osProcess == null){
            log.debug("not able to fetch system metrics for process with PID {}, disabling process metrics", processId);
            return;
        }
        try{


            // Each gauge gets the OS view and the process id rather than osProcess, so the
            // looked-up process serves only as an existence check here.
            registerGauge(registry, metricPrefix + ".process.threads.count", new ProcessThreadCountGauge(operatingSystem, processId, metricPrefix + ".process.threads.count"));
            registerGauge(registry, metricPrefix + ".process.time-spent.user", new ProcessUserTimeGauge(operatingSystem, processId, metricPrefix + ".process.time-spent.user"));
            registerGauge(registry, metricPrefix + ".process.time-spent.kernel", new ProcessKernelTimeGauge(operatingSystem, processId, metricPrefix + ".process.time-spent.kernel"));


            registerGauge(registry, metricPrefix + ".process.memory.virtual", new ProcessVirtualMemoryGauge(operatingSystem, processId, metricPrefix + ".process.memory.virtual"));
            registerGauge(registry, metricPrefix + ".process.memory.resident-set-size", new ProcessResidentSetSizeGauge(operatingSystem, processId, metricPrefix + ".process.memory.resident-set-size"));

            registerGauge(registry, metricPrefix + ".process.disk.bytes-written", new ProcessDiskBytesWrittenGauge(operatingSystem, processId, metricPrefix + ".process.disk.bytes-written"));
            registerGauge(registry, metricPrefix + ".process.disk.bytes-read", new ProcessDiskBytesReadGauge(operatingSystem, processId, metricPrefix + ".process.disk.bytes-read"));
        } catch (Exception e){
            log.debug("not able to fetch system metrics for process with PID {}, ignoring unsupported metrics", processId);
            log.trace("original exception", e);
        }
    }

    /**
     * Single registration point for every gauge: any exception from MetricRegistry.register, such
     * as a name that is already registered, is logged and swallowed, so a duplicate or failing
     * name drops just that one gauge.
     */
    private void registerGauge(final MetricRegistry registry, final String name, final Gauge<?> gauge) {
        try{
            registry.register(name, gauge);
        }catch (Exception e){
            log.debug("not able to collect system metric " + name + ", disabling metric. Reason: {}", e.getMessage());
            log.trace("original exception: ", e);
        }
    }

    /**
     * Registers an uptime gauge, then nine tick gauges for the aggregate labelled total and nine
     * for each cpu the reader reports; with two cpus that is 1 + 9 + 9 * 2 = 28 registrations.
     */
    private void registerCpuMetrics(final MetricRegistry registry, final HardwareAbstractionLayer hardwareAbstractionLayer) {

        try{
            // Uptime is fetched anew on each getValue call, and any failure returns -1 rather than
            // throwing to whoever reads the gauge.
            final Gauge<Long> uptime = new Gauge<Long>() {
                @Override
                public Long getValue() {
                    try{
                        return hardwareAbstractionLayer.getProcessor().getSystemUptime();
                    } catch(Exception e){
                        log.debug("Not able to fetch system metric for uptime", e);
                        log.trace("original exception", e);
                        return -1L;
                    }
                }
            };
            registerGauge(registry, metricPrefix + ".global.uptime", uptime);

            // One reader supplies both the aggregate ticks and the per-cpu ticks; each group of
            // nine gauges receives only the CpuTicks object for its own cpu.
            final CpuTimesReader cpuTicksForCpus = new CpuTimesReader(hardwareAbstractionLayer);

            final CpuTimesReader.CpuTicks totalCpuTicks = cpuTicksForCpus.getTotalTicks();

            // The aggregate uses the label total, giving names such as metricPrefix +
            // .global.cpu.total.usage.idle and, for its overall gauge, .global.cpu.total.total.
            registerCpuCoreMetrics(registry, totalCpuTicks, "total");

            final Map<Integer, CpuTimesReader.CpuTicks> otherCpuTicks = cpuTicksForCpus.getTicksPerCpu();
            for(Map.Entry<Integer, CpuTimesReader.CpuTicks> ticks : otherCpuTicks.entrySet()){
                // Labels come from the map key: key 3 becomes cpu-3, so one name is metricPrefix +
                // .global.cpu.cpu-3.usage.user.
                registerCpuCoreMetrics(registry, ticks.getValue(), "cpu-" + ticks.getKey().toString());
            }
        } catch(Exception e){
            log.debug("not able to fetch system metrics for cpu, ignoring unsupported metrics");
            log.trace("original exception", e);
        }
    }

    /**
     * The name given to each gauge equals the registry name.
     */
    private void registerCpuCoreMetrics(final MetricRegistry registry, final CpuTimesReader.CpuTicks ticks, final String cpuCore) {
        // A gauge constructor that throws stops the remaining gauges of this cpu only, because the
        // caller's loop continues with the next cpu.
        try{
            registerGauge(registry, metricPrefix + ".global.cpu." + cpuCore + ".usage.idle", new CpuIdleGauge(ticks, metricPrefix + ".global.cpu." + cpuCore
                    + ".usage.idle"));
            registerGauge(registry, metricPrefix + ".global.cpu." + cpuCore + ".usage.iowait", new CpuIowaitGauge(ticks, metricPrefix + ".global.cpu." + cpuCore
                    + ".usage.iowait"));
            registerGauge(registry, metricPrefix + ".global.cpu." + cpuCore + ".usage.irq", new CpuIrqGauge(ticks, metricPrefix + ".global.cpu." + cpuCore
                    + ".usage.irq"));
            registerGauge(registry, metricPrefix + ".global.cpu." + cpuCore + ".usage.nice", new CpuNiceGauge(ticks, metricPrefix + ".global.cpu." + cpuCore
                    + ".usage.nice"));
            registerGauge(registry, metricPrefix + ".global.cpu." + cpuCore + ".usage.softirq", new CpuSoftirqGauge(ticks, metricPrefix + ".global.cpu." + cpuCore
                    + ".usage.softirq"));
            registerGauge(registry, metricPrefix + ".global.cpu." + cpuCore + ".usage.steal", new CpuStealGauge(ticks, metricPrefix + ".global.cpu." + cpuCore
                    + ".usage.steal"));
            registerGauge(registry, metricPrefix + ".global.cpu." + cpuCore + ".usage.sys", new CpuSysGauge(ticks, metricPrefix + ".global.cpu." + cpuCore
                    + ".usage.sys"));
            registerGauge(registry, metricPrefix + ".global.cpu." + cpuCore + ".usage.user", new CpuUserGauge(ticks, metricPrefix + ".global.cpu." + cpuCore
                    + ".usage.user"));
            registerGauge(registry, metricPrefix + ".global.cpu." + cpuCore + ".total", new CpuTotalGauge(ticks, metricPrefix + ".global.cpu." + cpuCore
                    + ".total"));
        } catch(Exception e) {
            log.debug("not able to fetch system metrics for cpu {}, ignoring unsupported metrics", cpuCore);
            log.trace("original exception", e);
        }
    }

    /**
     * Registers six gauges per disk store, named after the disk; a disk called sda yields, among
     * others, metricPrefix + .disks.sda.read.bytes.
     */
    private void registerDiskMetrics(final MetricRegistry registry, final HardwareAbstractionLayer hardwareAbstractionLayer) {

        // Unlike the network method, this try wraps the whole loop, so a gauge constructor that
        // throws skips the rest of that disk and every disk after it.
        try{

            HWDiskStore[] disks = hardwareAbstractionLayer.getDiskStores();

            for(HWDiskStore disk : disks){

                final String diskName = disk.getName();

                registerGauge(registry, metricPrefix + ".disks." + diskName + ".size", new DiskSizeGauge(hardwareAbstractionLayer, diskName, metricPrefix + ".disks." + diskName + ".size"));
                registerGauge(registry, metricPrefix + ".disks." + diskName + ".read.count", new DiskReadCountGauge(hardwareAbstractionLayer, diskName, metricPrefix + ".disks." + diskName + ".read.count"));
                registerGauge(registry, metricPrefix + ".disks." + diskName + ".write.count", new DiskWriteCountGauge(hardwareAbstractionLayer, diskName, metricPrefix + ".disks." + diskName + ".write.count"));
                registerGauge(registry, metricPrefix + ".disks." + diskName + ".read.bytes", new DiskReadBytesGauge(hardwareAbstractionLayer, diskName, metricPrefix + ".disks." + diskName + ".read.bytes"));
                registerGauge(registry, metricPrefix + ".disks." + diskName + ".write.bytes", new DiskWriteBytesGauge(hardwareAbstractionLayer, diskName, metricPrefix + ".disks." + diskName + ".write.bytes"));
                registerGauge(registry, metricPrefix + ".disks." + diskName + ".transfer-time", new DiskTransferTimeGauge(hardwareAbstractionLayer, diskName, metricPrefix + ".disks." + diskName + ".transfer-time"));

            }
        }catch (Exception e) {
            log.debug("not able to fetch system metrics for disks , ignoring unsupported metrics");
            log.trace("original exception", e);
        }
    }

    /**
     * Both descriptor gauges read from the same FileSystem view; if getFileSystem throws, neither
     * of them is registered.
     */
    private void registerFileSystemMetrics(final MetricRegistry registry, final OperatingSystem operatingSystem) {

        try{
            final FileSystem fileSystem = operatingSystem.getFileSystem();

            registerGauge(registry, metricPrefix + ".file-descriptors.open" , new OpenFileDescriptorsGauge(fileSystem, metricPrefix + ".file-descriptors.open"));
            registerGauge(registry, metricPrefix + ".file-descriptors.max", new MaxFileDescriptorsGauge(fileSystem, metricPrefix + ".file-descriptors.max"));
        } catch (Exception e){
            log.debug("not able to fetch system metrics for file system, ignoring unsupported metrics");
            log.trace("original exception", e);
        }
    }
}
