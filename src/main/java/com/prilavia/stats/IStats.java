package com.prilavia.stats;

/**
 * Statistics interfaces.
 */
public interface IStats {
    /**
     * A set of latency samples and the statistics computed over them.
     */
    public interface Latencies {
        /**
         * Returns the number of samples.
         *
         * @return The sample count.
         */
        public long count();

        /**
         * Appends the last computed statistics as one line.
         *
         * @param sb The builder to append to.
         * @param csv True for comma separated values, false for readable text.
         * @return The builder.
         */
        public StringBuilder get(StringBuilder sb, boolean csv);
    }
}
