package metrics.system;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import oshi.hardware.CentralProcessor;
import oshi.hardware.CentralProcessor.TickType;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Hands out the CPU tick counters of the host, for all CPUs together and per logical CPU.
 */
public class CpuTimesReader {

    /**
     * Marks a CpuTicks that reads the system-wide counters; it can never clash with a CPU index,
     * since those start at 0.
     */
    private static final int ALL_CPUS = -1;

    private final CentralProcessor processor;

    public CpuTimesReader(final HardwareAbstractionLayer hardware) {
        this.processor = hardware.getProcessor();
    }

    /**
     * The counters summed over all CPUs, read afresh at each call.
     */
    public CpuTicks getTotalTicks() {
        return new CpuTicks(processor, ALL_CPUS);
    }

    /**
     * The ticks of each logical CPU, keyed by its index from 0 to n-1.
     */
    public Map<Integer, CpuTicks> getTicksPerCpu() {
        final ImmutableMap.Builder<Integer, CpuTicks> builder = ImmutableMap.builder();
        // The keys 0 to n-1 are the row indexes of getProcessorCpuLoadTicks that each CpuTicks
        // reads.
        for (int cpu = 0; cpu < processor.getLogicalProcessorCount(); cpu++) {
            builder.put(cpu, new CpuTicks(processor, cpu));
        }
        return builder.build();
    }

    /**
     * The tick counters of one CPU, or of all; every call reads the current counters, so a gauge
     * that keeps this object reports live values.
     */
    public static class CpuTicks {

        private final CentralProcessor processor;
        private final int cpu;

        private CpuTicks(final CentralProcessor processor, final int cpu) {
            this.processor = processor;
            this.cpu = cpu;
        }

        private long[] ticks() {
            // Each call asks the processor again; the per-CPU branch fetches the rows of every CPU
            // and keeps only this one.
            return cpu == ALL_CPUS ? processor.getSystemCpuLoadTicks() : processor.getProcessorCpuLoadTicks()[cpu];
        }

        private long ticks(final TickType type) {
            // The tick type's index picks its counter out of the array the processor returns.
            return ticks()[type.getIndex()];
        }

        public long idleTime() {
            return ticks(TickType.IDLE);
        }

        public long iowaitTime() {
            return ticks(TickType.IOWAIT);
        }

        public long irqTime() {
            return ticks(TickType.IRQ);
        }

        public long niceTime() {
            return ticks(TickType.NICE);
        }

        public long softIrqTime() {
            return ticks(TickType.SOFTIRQ);
        }

        public long stealTime() {
            return ticks(TickType.STEAL);
        }

        public long systemTime() {
            return ticks(TickType.SYSTEM);
        }

        public long userTime() {
            return ticks(TickType.USER);
        }

        /**
         * The sum of all tick types, read at once.
         */
        public long totalTime() {
            long total = 0;
            // One read serves every type, so the sum comes from a single sample and not from one
            // read per type.
            for (final long ticks : ticks()) {
                total += ticks;
            }
            return total;
        }
    }
}
