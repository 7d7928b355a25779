// Stands in for the chart library com.rentavan.charts (a renamed outside renderer, not available):
// a style property of AnnotationStyle (tree file): its value, set by set(), copied from another
// style by inherit() unless set explicitly.
package com.rentavan.charts;

final class StyleProperty<T> {
    T value;
    private boolean explicitlySet;

    StyleProperty(T initial) {
        value = initial;
    }

    void set(T value) {
        this.value = value;
        explicitlySet = true;
    }

    void inherit(T value) {
        if (!explicitlySet) {
            this.value = value;
        }
    }
}
