/*
 * Maps pie or donut angles, in radians, between the clockwise and anticlockwise drawing
 * directions. CLOCKWISE passes angles through, wrapped by Angles.wrap. ANTICLOCKWISE mirrors them
 * by subtracting from a full turn (2π) or by subtracting the offset. forDirection picks the
 * instance from the series' draw direction.
 */
package com.rentavan.charts;

abstract class DirectionMapper {
    static DirectionMapper CLOCKWISE = new DirectionMapper() {
        @Override
        final float addAngles(float radians, float angle) {
            return Angles.wrap(radians + angle);
        }

        @Override
        final float addAnglesNormalized(float radians, float angle) {
            return Angles.wrap(radians + angle);
        }

        @Override
        final float offsetAngle(double x, double y) {
            return angleOf(x, y);
        }

        @Override
        final float normalize(float angle) {
            return angle;
        }
    };

    static DirectionMapper ANTICLOCKWISE = new DirectionMapper() {
        @Override
        final float addAngles(float radians, float angle) {
            // Subtracts the offset instead of adding it, so the result runs the other way round;
            // for example, offset 0.5 and angle 2 give 1.5.
            return Angles.wrap(angle - radians);
        }

        @Override
        final float addAnglesNormalized(float offsetAngle, float normalizedMidAngle) {
            return Angles.wrap(normalizedMidAngle - offsetAngle);
        }

        @Override
        final float offsetAngle(double x, double y) {
            // Mirrors the clockwise angle; for example, π/2 becomes 3π/2. An angle of 0 becomes a
            // full 2π, which is not wrapped here.
            return 6.2831855F - angleOf(x, y);
        }

        @Override
        final float normalize(float angle) {
            return (float) (6.283185307179586 - angle);
        }
    };

    float angleOf(double x, double y) {
        // Adding π/2 to atan2 shifts where zero lies: (0, -1) has atan2 -π/2 and so angle 0, while
        // (1, 0) gives π/2.
        return Angles.wrap((float) (Math.atan2(y, x) + Math.PI / 2.0f));
    }

    abstract float normalize(float mid);
    abstract float addAngles(float offset, float angle);
    abstract float addAnglesNormalized(float arclength, float mid);
    abstract float offsetAngle(double x, double y);

    static DirectionMapper forDirection(PieDonutSeries.DrawDirection direction) {
        // Any direction other than ANTICLOCKWISE, null included, gives CLOCKWISE.
        return direction == PieDonutSeries.DrawDirection.ANTICLOCKWISE ? ANTICLOCKWISE : CLOCKWISE;
    }
}
