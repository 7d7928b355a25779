// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a style property of AnnotationStyle (tree file): its value uC, set by b(), copied from another
// style by c() unless set explicitly.
package com.rentavan.charts;

final class ht<T> {
    T uC;
    private boolean set;

    ht(T initial) {
        uC = initial;
    }

    void b(T value) {
        uC = value;
        set = true;
    }

    void c(T value) {
        if (!set) {
            uC = value;
        }
    }
}
