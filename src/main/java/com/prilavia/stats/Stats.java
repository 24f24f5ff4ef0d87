package com.prilavia.stats;

import java.util.Arrays;
import java.util.Locale;

/**
 * Statistics.
 */
public final class Stats {
    private Stats() {}

    /**
     * Collects latency samples and computes their count, min, max, mean, median and 75th, 90th
     * and 99th percentiles. Min, max, mean and count cover every sample since the last reset; the
     * median and percentiles cover the last {@value #WINDOW} of them. It is safe to use from
     * several threads.
     */
    public static class LatencyManager implements IStats.Latencies {
        /** Whether messaging records waypoint timestamps by default. */
        public static boolean recordLegWaypoints = false;
        /** Whether messaging records leg latencies by default. */
        public static boolean recordLegLatencies = false;

        /**
         * Size of the percentile ring: 16384 samples. The array is allocated on the first add and
         * kept across reset.
         */
        private static final int WINDOW = 1 << 14;

        private final String name;
        private long[] samples;
        private long count;
        private long sum;
        private long min;
        private long max;

        private long cCount;
        private long cMin;
        private long cMax;
        private double cMean;
        private long cMedian;
        private long c75;
        private long c90;
        private long c99;

        /**
         * Constructs an empty manager.
         *
         * @param name The label of its output lines.
         */
        public LatencyManager(String name) {
            this.name = name;
        }

        /**
         * Adds a sample.
         *
         * @param latency The latency.
         */
        public synchronized void add(long latency) {
            // Lazy, so a manager that never gets a sample holds no array.
            if (samples == null) {
                samples = new long[WINDOW];
            }
            // Sample n goes to slot n % WINDOW, so once WINDOW samples are in, each add overwrites
            // the oldest.
            samples[(int)(count % WINDOW)] = latency;
            // The count test seeds min and max from the first sample, since both fields start at
            // 0.
            if (count == 0 || latency < min) {
                min = latency;
            }
            if (count == 0 || latency > max) {
                max = latency;
            }
            sum += latency;
            count++;
        }

        /**
         * Computes the statistics of the samples added since the last reset.
         *
         * @return This.
         */
        public synchronized LatencyManager compute() {
            // A snapshot for get: later adds don't change the output until the next compute.
            cCount = count;
            if (count == 0) {
                cMin = cMax = cMedian = c75 = c90 = c99 = 0;
                cMean = 0;
                return this;
            }
            cMin = min;
            cMax = max;
            cMean = (double)sum / count;
            // Only the first min(count, WINDOW) slots are filled. Sorting a copy leaves the ring
            // order intact for later adds.
            long[] sorted = Arrays.copyOf(samples, (int)Math.min(count, WINDOW));
            Arrays.sort(sorted);
            cMedian = percentile(sorted, 50);
            c75 = percentile(sorted, 75);
            c90 = percentile(sorted, 90);
            c99 = percentile(sorted, 99);
            return this;
        }

        /**
         * Appends the statistics from the last {@link #compute()} as one line: in CSV, label,
         * count, min, max, mean, median, 75th, 90th and 99th percentile; otherwise the same,
         * named.
         *
         * @param sb The builder to append to.
         * @param csv True for comma separated values, false for readable text.
         * @return The builder.
         */
        @Override
        public synchronized StringBuilder get(StringBuilder sb, boolean csv) {
            // Locale.ROOT keeps a '.' decimal point, so the mean never puts an extra comma into a
            // CSV line.
            String mean = String.format(Locale.ROOT, "%.2f", cMean);
            if (csv) {
                // CSV trims the label; the text form keeps it as given.
                sb.append(name.trim()).append(',').append(cCount).append(',').append(cMin).append(',').append(cMax)
                    .append(',').append(mean).append(',').append(cMedian).append(',').append(c75).append(',').append(c90)
                    .append(',').append(c99);
            }
            else {
                sb.append(' ').append(name).append(": sample=").append(cCount).append(" min=").append(cMin)
                    .append(" max=").append(cMax).append(" mean=").append(mean).append(" median=").append(cMedian)
                    .append(" 75%ile=").append(c75).append(" 90%ile=").append(c90).append(" 99%ile=").append(c99);
            }
            return sb.append('\n');
        }

        /**
         * Discards all samples and computed statistics.
         */
        public synchronized void reset() {
            // The array is kept. With count at 0, new adds overwrite it from slot 0 and compute
            // reads only slots already rewritten.
            count = sum = min = max = 0;
            cCount = cMin = cMax = cMedian = c75 = c90 = c99 = 0;
            cMean = 0;
        }

        /**
         * Returns the number of samples added since the last reset.
         *
         * @return The sample count.
         */
        @Override
        public synchronized long count() {
            return count;
        }

        /**
         * Returns the nearest-rank percentile of sorted samples.
         */
        private static long percentile(long[] sorted, int percent) {
            // Nearest rank: with 4 samples the median rank is ceil(0.5 * 4) = 2, i.e. sorted[1];
            // the 99th is ceil(3.96) = 4, i.e. sorted[3].
            int rank = (int)Math.ceil(percent / 100.0 * sorted.length);
            // The floor at 0 covers rank 0, which a percent of 0 would give.
            return sorted[Math.max(0, rank - 1)];
        }
    }
}
