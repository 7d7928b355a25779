// Stand-in for an obfuscated class of Apache Commons Math (simple linear regression);
// hands on to org.apache.commons.math3.stat.regression.SimpleRegression.
package d.a.a.b.b.c;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class a_2 {
    private final SimpleRegression regression = new SimpleRegression();

    /** Adds the point (x, y). */
    public void t(double x, double y) {
        regression.addData(x, y);
    }

    /** Slope of the fitted line; NaN with fewer than two points. */
    public double Je() {
        return regression.getSlope();
    }

    /** Value of the fitted line at x. */
    public double y(double x) {
        return regression.predict(x);
    }
}
