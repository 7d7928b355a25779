// Stand-in for an obfuscated class of Apache Commons Math (summary statistics of a stream of values);
// hands on to org.apache.commons.math3.stat.descriptive.SummaryStatistics.
package d.a.a.b.b.a;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

public class c_2 {
    private final SummaryStatistics stats = new SummaryStatistics();

    /** Adds a value. */
    public void x(double value) {
        stats.addValue(value);
    }

    public double getMax() {
        return stats.getMax();
    }

    public double getMin() {
        return stats.getMin();
    }

    /** Mean of the values. */
    public double Jb() {
        return stats.getMean();
    }

    /** Number of values. */
    public long Jc() {
        return stats.getN();
    }
}
