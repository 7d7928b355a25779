// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a plain DataAdapter.
package com.rentavan.charts;

public class SimpleDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {
    public SimpleDataAdapter() {
    }
}
