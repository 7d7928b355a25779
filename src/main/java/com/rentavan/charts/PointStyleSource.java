/*
 * Default choice of a point's style: the selected point style when the series marks this index as
 * selected, otherwise the normal point style.
 */
package com.rentavan.charts;

interface PointStyleSource {

    PointStyleSource DEFAULT = new PointStyleSource() {
        @Override
        public final PointStyle getPointStyle(int index, PointSelectable series, PointStyleOwner seriesStyle) {
            return  series.isPointSelected(index) ? seriesStyle.getSelectedPointStyle() : seriesStyle.getPointStyle();
        }
    };

    PointStyle getPointStyle(int index, PointSelectable series, PointStyleOwner seriesStyle);

}
