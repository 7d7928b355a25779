package com.cyvivio.util;

/**
 * A utility class to help classify the BMI index data.
 */
public final class BmiClassifier {

    /**
     * Returns the BMI category, from 0 (severe thinness) to 6 (obese class III), or -1 for invalid input.
     */
    public static int classifyBmi(double bmi) {
        // NaN fails every comparison and reaches the final -1. Upper bounds are inclusive: 25.0
        // gives 2, 25.01 gives 3.
        if (bmi <= 0 || Double.isInfinite(bmi)) {
            return -1;
        } else if (bmi <= 16) {
            return 0;
        } else if (bmi > 16 && bmi <= 18.5) {
            return 1;
        } else if (bmi > 18.5 && bmi <= 25) {
            return 2;
        } else if (bmi > 25 && bmi <= 30) {
            return 3;
        } else if (bmi > 30 && bmi <= 35) {
            return 4;
        } else if (bmi > 35 && bmi <= 40) {
            return 5;
        } else if (bmi > 40) {
            return 6;
        }

        return -1;
    }
}
