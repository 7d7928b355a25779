// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// the points of one series, kept in insertion order.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataAdapter<Tx, Ty> {
    private final List<Data<Tx, Ty>> points = new NonNullList<Data<Tx, Ty>>();

    protected DataAdapter() {
    }

    public boolean add(Data<Tx, Ty> point) {
        return points.add(point);
    }

    public Data<Tx, Ty> get(int index) {
        return points.get(index);
    }

    public int size() {
        return points.size();
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    /** The points to draw: all of them, in order, read-only. */
    public List<Data<Tx, Ty>> getDataPointsForDisplay() {
        return Collections.unmodifiableList(new ArrayList<Data<Tx, Ty>>(points));
    }
}
