// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// one x/y data point as the app reads it.
package com.rentavan.charts;

public interface Data<Tx, Ty> {
    Tx getX();

    Ty getY();
}
