/*
 * Provides a series style for each point: the series' selected style if that point index is
 * selected, otherwise its normal style. The data item passed to provide is ignored.
 */
package com.rentavan.charts;

class StyleSelector<T extends SeriesStyle> implements SeriesStyleProvider<T> {
    @Override
    public <S extends Series<T>> T provide(Data<?, ?> data, int index, S series) {
        return selectStyle(index, series);
    }

    <U extends PointSelectable & StyleHolder<T>> T selectStyle(int index, U series) {
        if (series.isPointSelected(index)) {
            return series.getSelectedStyle();
        } else {
            return series.getStyle();
        }
    }
}
