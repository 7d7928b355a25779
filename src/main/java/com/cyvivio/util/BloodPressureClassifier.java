/*
 * Maps a systolic/diastolic pair to an integer series type under one of three standards, using
 * per-standard threshold tables. The standard comes from the bpClassification preference, or from
 * a default setting when none is stored. Each standard tests its bands in a fixed order and takes
 * the first that fits; non-positive or unparsable values give -1. The series arrays list the types
 * each standard can return, and small helpers compute mean arterial pressure and pressure
 * difference.
 */
package com.cyvivio.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cyvivio.bplog.AppPaths;

/**
 * Class for classifying blood pressure series.
 */

public final class BloodPressureClassifier {
  /**
   * Constant names must match the stored preference string exactly, because
   * getClassificationStandard converts it with valueOf.
   */
  public enum ClassificationStandard { JNC7, ESC, AHA }

  /**
   * Get one third of the difference between arg1 and arg2, added to arg2.
   * ie, mean arterial pressure = diastolic + (systolic - diastolic) / 3
   */
  public static double oneThirdAboveDouble(double arg1, double arg2) {
    // Floating division keeps the fraction, e.g. 120 and 80 give 40 / 3 + 80 = 93.33.
    return (arg1 - arg2)/3 + arg2;
  }

  /**
   * Get one third of the difference between arg1 and arg2, added to arg2,
   * computed with integer division.
   */
  public static double oneThirdAboveInt(int arg1, int arg2) {
    // The int subtraction and division truncate before the result widens to double, e.g. 120 and
    // 80 give 13 + 80 = 93.0. A negative difference truncates toward zero, so 80 and 120 give -13
    // + 120 = 107.0.
    return (arg1 - arg2)/3 + arg2;
  }

  /**
   * Two-value arrays are {systolic, diastolic}. Four-value ranges are {systolic low, systolic
   * high, diastolic low, diastolic high}, and the classifier treats both ends as inclusive.
   */
  public final static class AhaRanges {
    public final static int[] elevatedFloor = { 90, 60 };
    public final static int[] normalMax = { 119, 79 };
    public final static int[] stage1Range = { 120, 139, 80, 89 };
    public final static int[] stage2Range = { 140, 159, 90, 99 };
    /**
     * The upper bounds equal crisisLimit, but this band is tested first, so 180/100 is stage 3 and
     * only values above 180 or 110 reach crisis.
     */
    public final static int[] stage3Range = { 160, 180, 100, 110 };
    public final static int[] crisisLimit = { 180, 110 };
  }

  /**
   * Splits the band that AHA and JNC7 call stage 1 at 130/85 into high normal and stage 1.
   */
  public final static class EscRanges {
    public final static int[] elevatedFloor = { 90, 60 };
    public final static int[] normalMax = { 119, 79 };
    public final static int[] highNormalRange = { 120, 129, 80, 84 };
    public final static int[] stage1Range = { 130, 139, 85, 89 };
    public final static int[] stage2Range = { 140, 159, 90, 99 };
    /**
     * Ends at 179/109, so 180 systolic or 110 diastolic falls through to crisis, while AHA keeps
     * those values in stage 3.
     */
    public final static int[] stage3Range = { 160, 179, 100, 109 };
    public final static int[] crisisLimit = { 180, 110 };
    /**
     * Paired with a strict diastolic bound, this detects isolated systolic pressure before the
     * stage 2 band is tried.
     */
    public final static int[] stage2Floor = { 140, 90 };
  }

  public final static class Jnc7Ranges {
    public final static int[] elevatedFloor = { 90, 60 };
    public final static int[] normalMax = { 119, 79 };
    public final static int[] stage1Range = { 120, 139, 80, 89 };
    public final static int[] stage2Range = { 140, 159, 90, 99 };
    public final static int[] stage3Floor = { 160, 100 };
    // The chart's bands (BloodPressureFragment) under the names the other standards use: JNC7 has
    // no crisis class, so its top band starts at the stage 3 floor and the band below is stage 2.
    public final static int[] crisisLimit = stage3Floor;
    public final static int[] stage3Range = stage2Range;
  }

  // The series types each classification standard can return
  public static int[] jnc7Series = { 0, 2, 4, 5, 6 };

  /**
   * Includes 1, 3, 7 and 8, which only ESC returns.
   */
  public static int[] escSeries = { 0, 1, 2, 3, 5, 6, 7, 8 };

  /**
   * The JNC7 types plus 9, the AHA crisis type.
   */
  public static int[] ahaSeries = { 0, 2, 4, 5, 6, 9 };

  public static int classifySeries(String systolicString,
                                   String diastolicString,
                                   ClassificationStandard standard) {
    int retval = -1;
    int systolic, diastolic;

    try {
      systolic = Integer.parseInt(systolicString);
      diastolic = Integer.parseInt(diastolicString);
    } catch (NumberFormatException nfe) {
      // A string that fails to parse, including null, gives -1 without classifying.
      return retval;
    }

    retval = classifySeries(systolic, diastolic, standard);

    return retval;
  }

  /**
   * The order of tests decides overlapping cases, e.g. 150/70 under ESC meets the isolated
   * systolic test before the stage 2 band and gives 8 rather than 5.
   */
  public static int classifySeries(int systolic,
                                   int diastolic,
                                   ClassificationStandard standard) {
    int retval = -1;

    switch (standard) {
      case JNC7:
        // A zero or negative value skips every test and leaves -1; the same holds for each
        // standard.
        if (systolic > 0 && diastolic > 0) {
          // Either value at or below its floor is enough, so 150/55 gives 0 despite the high
          // systolic value.
          if (systolic <= Jnc7Ranges.elevatedFloor[0]
              || diastolic <= Jnc7Ranges.elevatedFloor[1]) {
            // At or below 90 systolic or 60 diastolic
            retval = 0;
          } else if (systolic <= Jnc7Ranges.normalMax[0]
              && diastolic <= Jnc7Ranges.normalMax[1]) {
            // Up to 119 systolic and 79 diastolic
            retval = 2;
          } else if ((systolic >= Jnc7Ranges.stage1Range[0] || diastolic >= Jnc7Ranges.stage1Range[2])
              && (systolic <= Jnc7Ranges.stage1Range[1] && diastolic <= Jnc7Ranges.stage1Range[3])) {
            // 120-139 systolic / 80-89 diastolic
            retval = 4;
          } else if ((systolic >= Jnc7Ranges.stage2Range[0] || diastolic >= Jnc7Ranges.stage2Range[2])
                  && (systolic <= Jnc7Ranges.stage2Range[1] && diastolic <= Jnc7Ranges.stage2Range[3])) {
            // 140-159 systolic / 90-99 diastolic
            retval = 5;
          } else if (systolic >= Jnc7Ranges.stage3Floor[0]
              || diastolic >= Jnc7Ranges.stage3Floor[1]) {
            // From 160 systolic or 100 diastolic
            retval = 6;
          } else {
            retval = -1;
            new StringBuilder("No series type found for sys/dia pair ")
                .append(systolic)
                .append("/")
                .append(diastolic);
          }

        }

        break;

      case ESC:
        if (systolic > 0 && diastolic > 0) {
          if (systolic <= EscRanges.elevatedFloor[0]
              || diastolic <= EscRanges.elevatedFloor[1]) {
            // At or below 90 systolic or 60 diastolic
            retval = 0;
          } else if (systolic <= EscRanges.normalMax[0]
              && diastolic <= EscRanges.normalMax[1]) {
            // Up to 119 systolic and 79 diastolic
            retval = 1;
          } else if ((systolic >= EscRanges.highNormalRange[0] || diastolic >= EscRanges.highNormalRange[2])
                  && (systolic <= EscRanges.highNormalRange[1] && diastolic <= EscRanges.highNormalRange[3])) {
            // 120-129 systolic / 80-84 diastolic
            retval = 2;
          } else if ((systolic >= EscRanges.stage1Range[0] || diastolic >= EscRanges.stage1Range[2])
                  && (systolic <= EscRanges.stage1Range[1] && diastolic <= EscRanges.stage1Range[3])) {
            // 130-139 systolic / 85-89 diastolic
            retval = 3;
          } else if (systolic >= EscRanges.stage2Floor[0]
              && diastolic < EscRanges.stage2Floor[1]) {
            // Isolated systolic: from 140 systolic with diastolic below 90
            retval = 8;
          } else if ((systolic >= EscRanges.stage2Range[0] || diastolic >= EscRanges.stage2Range[2])
                  && (systolic <= EscRanges.stage2Range[1] && diastolic <= EscRanges.stage2Range[3])) {
            // 140-159 systolic / 90-99 diastolic
            retval = 5;
          } else if ((systolic >= EscRanges.stage3Range[0] || diastolic >= EscRanges.stage3Range[2])
                  && (systolic <= EscRanges.stage3Range[1] && diastolic <= EscRanges.stage3Range[3])) {
            // 160-179 systolic / 100-109 diastolic
            retval = 6;
          } else if (systolic >= EscRanges.crisisLimit[0]
              || diastolic >= EscRanges.crisisLimit[1]) {
            // From 180 systolic or 110 diastolic
            retval = 7;
          } else {
            retval = -1;
            new StringBuilder("No series type found for sys/dia pair ")
                .append(systolic)
                .append("/")
                .append(diastolic);
          }

        }

        break;

      case AHA:
        if (systolic > 0 && diastolic > 0) {
          // AHA numbers its normal and stage 1 bands 2 and 4, as JNC7 does, while ESC numbers its
          // low bands 1 to 3.
          if (systolic <= AhaRanges.elevatedFloor[0]
              || diastolic <= AhaRanges.elevatedFloor[1]) {
            // At or below 90 systolic or 60 diastolic
            retval = 0;
          } else if (systolic <= AhaRanges.normalMax[0]
              && diastolic <= AhaRanges.normalMax[1]) {
            // Up to 119 systolic and 79 diastolic
            retval = 2;
          } else if ((systolic >= AhaRanges.stage1Range[0] || diastolic >= AhaRanges.stage1Range[2])
                  && (systolic <= AhaRanges.stage1Range[1] && diastolic <= AhaRanges.stage1Range[3])) {
            // 120-139 systolic / 80-89 diastolic
            retval = 4;
          } else if ((systolic >= AhaRanges.stage2Range[0] || diastolic >= AhaRanges.stage2Range[2])
                  && (systolic <= AhaRanges.stage2Range[1] && diastolic <= AhaRanges.stage2Range[3])) {
            // 140-159 systolic / 90-99 diastolic
            retval = 5;
          } else if ((systolic >= AhaRanges.stage3Range[0] || diastolic >= AhaRanges.stage3Range[2])
                  && (systolic <= AhaRanges.stage3Range[1] && diastolic <= AhaRanges.stage3Range[3])) {
            // 160-180 systolic / 100-110 diastolic
            retval = 6;
          } else if (systolic > AhaRanges.crisisLimit[0]
              || diastolic > AhaRanges.crisisLimit[1]) {
            // Above 180 systolic or 110 diastolic
            retval = 9;
          } else {
            retval = -1;
            new StringBuilder("No series type found for sys/dia pair ")
                .append(systolic)
                .append("/")
                .append(diastolic);
          }
        }

        break;

      default:
        // Any constant added to ClassificationStandard without a case here ends up throwing.
        throw new IllegalArgumentException("Unsupported classification standard");
    }

    return retval;
  }

  /**
   * Get the difference between the two arguments
   */
  public static int pressureDifference(int arg1, int arg2) {
    // Plain subtraction: with systolic first it gives pulse pressure, e.g. 120 and 80 give 40;
    // reversed arguments give a negative result.
    return (arg1 - arg2);
  }

  /**
   * valueOf throws IllegalArgumentException if the stored or default string names no constant,
   * e.g. a lower-case "esc".
   */
  public static ClassificationStandard getClassificationStandard(Context context) {
    return ClassificationStandard.valueOf(
        PreferenceManager.getDefaultSharedPreferences(context).getString(
            "bpClassification",
            AppPaths.SettingKeys.defaultClassification));
  }
}
