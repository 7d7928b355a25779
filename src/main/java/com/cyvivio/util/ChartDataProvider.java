/*
 * Reads the current user's logged blood pressure, pulse and weight entries from the local log
 * database and turns them into chart data: time series, category distributions, scatter series and
 * raw arrays. Two further helpers derive a trend line or a percentile curve from data that has
 * already been built. Each database builder opens a readable database from the shared log helper
 * and keeps only rows of the user returned by BPLApp.getCurrentUser that have for_stats set to 1.
 * When ageLimit is not 0, rows are also limited to a window of recent local days, and the builder
 * then walks the cursor once. Every database builder returns null when no user is selected, the
 * query yields no cursor or no row matches, so callers must treat null as nothing to chart.
 * Multi-series results use LinkedHashMap so the key order set here reaches the chart unchanged,
 * and the weight builders also read height, birth year and sex from the user content provider to
 * derive BMI and body fat.
 */
package com.cyvivio.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.cyvivio.bplog.BPLApp;
import com.cyvivio.bplog.R;
import com.cyvivio.bplog.NamedItem;
import com.cyvivio.providers.LogProvider;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.SimpleDataAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Wraps a Context so every builder can reach the log database helper, the content resolver for
 * user details, and the string and array resources used as series keys and category labels; it
 * keeps no other state, and each call re-reads the database.
 */
public final class ChartDataProvider extends ContextWrapper {
	
	public ChartDataProvider(Context base) {
		super(base);
	}
	
	/**
	 * Builds a multi-series DataAdapter containing systolic, diastolic
	 * and MAP pressure plus pulse figures.
	 * 
	 * @param dailyAverages      Whether the data are to be averaged on a 24h basis
	 * @param ageLimit           How many days back to fetch
	 * @return                   LinkedHashMap of data point sets in correct order
	 */
	public final LinkedHashMap<String, SimpleDataAdapter<Date, Double>> buildBpSeries(boolean dailyAverages, int ageLimit) {
		// The helper comes from a shared getInstance call; this method opens a readable database
		// from it and closes that database itself on the null-cursor, empty and normal paths.
		final LogProvider.LogDbHelper dbh = LogProvider.LogDbHelper.getInstance(getBaseContext());
		final SQLiteDatabase db = dbh.getReadableDatabase();
		
		// The two placeholders are bound in order to the current user's id and to "1", so only
		// that user's statistics rows that have both pressures are read.
		String whereClause = " WHERE user=?"
				+ " AND systolic IS NOT NULL AND diastolic IS NOT NULL"
				+ " AND for_stats=?";
		
		// An ageLimit of 0 means no date limit. Otherwise each entry's millisecond timestamp
		// becomes a local calendar day and is compared with today's local start of day minus
		// ageLimit days; for ageLimit 7 that keeps today and the seven days before it.
		if (ageLimit != 0) {
			whereClause += " AND date(date/1000,'unixepoch','localtime','start of day') >= date('now','localtime','start of day','-" + ageLimit + " days')";
		}
		
		// With dailyAverages, rows are grouped by local calendar day, giving one point per day
		// with averaged pressures and pulse; the bare date column then holds the timestamp of one
		// of that day's entries, which still places the point on that day.
		String mQuery = dailyAverages ? 
				("SELECT date, AVG(systolic), AVG(diastolic), AVG(pulse) FROM entries " + whereClause + " GROUP BY strftime('%Y%m%d',date/1000,'unixepoch','localtime')")
				: ("SELECT date, systolic, diastolic, pulse FROM entries" + whereClause );
		// Both query forms are sorted by time, so each series is filled in chronological order.
		mQuery += " ORDER BY date ASC";
		
		final NamedItem mUser = BPLApp.getCurrentUser();
		if (mUser == null) {
			return null;
		}

		final Cursor mDataCursor = db.rawQuery(mQuery, new String[] { String.valueOf(mUser.id), String.valueOf(1) });
		if (mDataCursor == null) {
			db.close();
			return null;
		}
		
		if (!mDataCursor.moveToFirst()) {
			mDataCursor.close();
			db.close();
			return null;
		}
		
		final SimpleDataAdapter<Date, Double> mSystolicSeries = new SimpleDataAdapter<Date, Double>();
		final SimpleDataAdapter<Date, Double> mDiastolicSeries = new SimpleDataAdapter<Date, Double>();
		final SimpleDataAdapter<Date, Double> mMapSeries = new SimpleDataAdapter<Date, Double>();
		final SimpleDataAdapter<Date, Double> mPulseSeries = new SimpleDataAdapter<Date, Double>();
		
		new StringBuilder("[DataMine] Data count: ").append(mDataCursor.getCount());
		
		while (!mDataCursor.isAfterLast()) {
			// All four series share the same Date for a row, so their points line up; columns 1
			// and 2 feed their own series and also the MAP value computed by
			// BloodPressureClassifier from the same figures, which are daily averages when
			// dailyAverages is set.
			final Date mDate = new Date(mDataCursor.getLong(0));
			Double mData = mDataCursor.getDouble(1);
			mSystolicSeries.add(new DataPoint<Date, Double>(mDate, mData));
			mData = mDataCursor.getDouble(2);
			mDiastolicSeries.add(new DataPoint<Date, Double>(mDate, mData));
			mData = BloodPressureClassifier.oneThirdAboveDouble(mDataCursor.getDouble(1), mDataCursor.getDouble(2));
			mMapSeries.add(new DataPoint<Date, Double>(mDate, mData));
			mData = mDataCursor.getDouble(3);
			mPulseSeries.add(new DataPoint<Date, Double>(mDate, mData));
			mDataCursor.moveToNext();
		}
		
		// Insertion order is kept, so callers receive systolic, diastolic, MAP and pulse in that
		// order under their localized names.
		final LinkedHashMap<String, SimpleDataAdapter<Date, Double>> mSeriesSet =
				new LinkedHashMap<String, SimpleDataAdapter<Date, Double>>();
		
		mSeriesSet.put(getBaseContext().getString(R.string.Systolic), mSystolicSeries);
		mSeriesSet.put(getBaseContext().getString(R.string.Diastolic), mDiastolicSeries);
		mSeriesSet.put(getBaseContext().getString(R.string.MAP), mMapSeries);
		mSeriesSet.put(getBaseContext().getString(R.string.Pulse), mPulseSeries);
		
		mDataCursor.close();
		db.close();
		
		return mSeriesSet;
	}
	
	/**
	 * Generates a DataAdapter object containing distribution of blood pressure values falling within given ranges,
	 * as per specified classification standard. 
	 * 
 	 * @param ageLimit                 How many days back to fetch
 	 * @param bpClassificationStandard Classification standard
 	 * 
 	 * @return                         A DataAdapter object
	 */
	public final SimpleDataAdapter<String, Double> buildClassificationDistribution(int ageLimit, BloodPressureClassifier.ClassificationStandard bpClassificationStandard) {
		
		final LogProvider.LogDbHelper dbh = LogProvider.LogDbHelper.getInstance(getBaseContext());
		final SQLiteDatabase db = dbh.getReadableDatabase();
		
		String whereClause = " WHERE user=?"
				+ " AND systolic IS NOT NULL AND diastolic IS NOT NULL"
				+ " AND for_stats=?";

		if (ageLimit != 0) {
			whereClause += " AND date(date/1000,'unixepoch','localtime','start of day') >= date('now','localtime','start of day','-" + ageLimit + " days')";
		}
		
		// No ORDER BY is needed because only per-class counts are kept.
		final String mQuery = "SELECT systolic, diastolic FROM entries " + whereClause;
		
		final NamedItem mUser = BPLApp.getCurrentUser();
		if (mUser == null) {
			return null;
		}

		final Cursor mDataCursor = db.rawQuery(mQuery, new String[] { String.valueOf(mUser.id), String.valueOf(1) });
		if (mDataCursor == null) {
			db.close();
			return null;
		}
		
		if (!mDataCursor.moveToFirst()) {
			mDataCursor.close();
			db.close();
			return null;
		}
		
		// The denominator is the full row count, including rows later skipped as unclassifiable,
		// so when rows are skipped the shares add up to less than 100%.
		final double mMeasurementCount = mDataCursor.getCount();
		// Maps class index to count; SparseArray keeps its keys sorted, which fixes the order of
		// the output points.
		final SparseArray<Long> mDistribution = new SparseArray<Long>();
		final String[] mLabels = getBaseContext().getResources().getStringArray(R.array.BPDist);
		
		SimpleDataAdapter<String, Double> mClassificationDataAdapter = new SimpleDataAdapter<String, Double>();
		
		while (!mDataCursor.isAfterLast()) {
			// The returned class index is also used later to pick the label from BPDist, so the
			// label array order must match the indices classifySeries returns.
			final int mBpClass = BloodPressureClassifier.classifySeries(mDataCursor.getInt(0), mDataCursor.getInt(1), bpClassificationStandard);
			if (mBpClass == -1) {
				mDataCursor.moveToNext(); // Error value means that the row contains invalid data
				continue;
			}
			
			// A class seen for the first time starts from 0, so its first reading stores 1.
			Long mCount = mDistribution.get(mBpClass);
			if (mCount == null) {
				mCount = 0l;
			}
			
			mDistribution.put(mBpClass, ++mCount);
			mDataCursor.moveToNext();
		}
		
		// Each standard's class list is used only to seed zero counts below, so classes with no
		// readings still appear as zero-valued points; a standard outside the three cases throws
		// before any output is built.
		int[] mSeries;
		switch (bpClassificationStandard) {
			case JNC7:
				mSeries = BloodPressureClassifier.jnc7Series;
				break;
			case ESC:
				mSeries = BloodPressureClassifier.escSeries;
				break;
			case AHA:
				mSeries = BloodPressureClassifier.ahaSeries;
				break;
			default:
				throw new IllegalStateException("Unsupported classification standard");
		}
		
		for (int s : mSeries) {
			if (mDistribution.get(s) == null) {
				mDistribution.put(s, 0l);
			}
		}
		
		mDataCursor.close();
		
		String mCurrentLabel;
		int mDistributionClassification;
		String mPercentageLabel;
		long mDataValue;

		
		// keyAt walks keys in ascending order, so points come out sorted by class index. Example:
		// 40 rows with 10 in class 2 give the label "<name> (25.0%)" and the value 10; the value
		// is the count, not the percentage.
		for (int i = 0, j = mDistribution.size(); i < j; i++) {
			mDistributionClassification = mDistribution.keyAt(i);
			
			mCurrentLabel = mLabels[mDistributionClassification];
			
			new StringBuilder("Type label: ").append(mCurrentLabel);
			
			mDataValue = mDistribution.get(mDistributionClassification);
			// new BigDecimal(double) keeps the double's exact binary value, then setScale rounds
			// to one decimal with HALF_EVEN, and toPlainString avoids exponent notation, so 100/3
			// is shown as "33.3".
			mPercentageLabel = new BigDecimal(mDataValue / mMeasurementCount * 100d).setScale(
					1,
					RoundingMode.HALF_EVEN).toPlainString()
					+ "%";

			mCurrentLabel = mCurrentLabel.concat(" (").concat(mPercentageLabel).concat(")");
			mClassificationDataAdapter.add(new DataPoint<String, Double>(mCurrentLabel, (double) mDataValue));
		}
		
		mDataCursor.close();
		db.close();
		
		return mClassificationDataAdapter;
	}
	
	/**
	 * Generates a DataAdapter object containing distribution of regular and irregular heart rates.
	 * 
 	 * @param ageLimit                 How many days back to fetch
 	 * 
 	 * @return                         A DataAdapter object
	 */
	public final SimpleDataAdapter<String, Double> buildPulseDistribution(int ageLimit) {
		
		final LogProvider.LogDbHelper dbh = LogProvider.LogDbHelper.getInstance(getBaseContext());
		final SQLiteDatabase db = dbh.getReadableDatabase();
		
		String whereClause = " WHERE user=?"
				+ " AND pulse IS NOT NULL"
				+ " AND for_stats=?";

		if (ageLimit != 0) {
			whereClause += " AND date(date/1000,'unixepoch','localtime','start of day') >= date('now','localtime','start of day','-" + ageLimit + " days')";
		}
		
		// Rows are filtered on pulse being present, but the column counted is the ireg_pulse flag.
		final String mFullQuery = "SELECT ireg_pulse FROM entries " + whereClause;
		
		final NamedItem mUser = BPLApp.getCurrentUser();
		if (mUser == null) {
			return null;
		}

		final Cursor mDataCursor = db.rawQuery(mFullQuery, new String[] { String.valueOf(mUser.id), String.valueOf(1) });
		if (mDataCursor == null) {
			db.close();
			return null;
		}
		
		if (!mDataCursor.moveToFirst()) {
			mDataCursor.close();
			db.close();
			return null;
		}
		
		final double mMeasurementCount = mDataCursor.getCount();

		// Slot 0 feeds the regular share and slot 1 the irregular share, in the same order as the
		// PLSDist labels read below.
		final double[] mCountTable = new double[] { 0d, 0d };
		final String[] mLabels = getBaseContext().getResources().getStringArray(R.array.PLSDist);
		
		SimpleDataAdapter<String, Double> measurementDataAdapter = new SimpleDataAdapter<String, Double>();
		
		// The flag value is used directly as the table index, so only 0 and 1 can be counted; for
		// example, 12 rows of 0 and 3 rows of 1 give 80.0% and 20.0%.
		while (!mDataCursor.isAfterLast()) {
			// column 0 is ireg_pulse, see projection in the query above
			mCountTable[mDataCursor.getInt(0)] += 1d;
			mDataCursor.moveToNext();
		}
		
		mDataCursor.close();
		
		// Unlike the blood pressure distribution, these points carry percentages as their values,
		// not counts.
		final double mRegularPercentage     = mCountTable[0] / mMeasurementCount * 100d;
		final double mIrregularPercentage   = mCountTable[1] / mMeasurementCount * 100d;
		
		// A zero share is replaced by a tiny positive value
		double mCurrentPercentage = mRegularPercentage == 0 ? 0.001d : mRegularPercentage;
		// A replaced share of 0.001 still rounds to "0.0%" in the label, while the data value
		// stays 0.001.
		String mPercentageLabel = new BigDecimal(mCurrentPercentage).setScale(
				1,
				RoundingMode.HALF_EVEN)
				.toPlainString()
				+ "%";
		
		measurementDataAdapter.add(new DataPoint<String, Double>(mLabels[0] + " (" + mPercentageLabel + ")", mCurrentPercentage));
		
		mCurrentPercentage = mIrregularPercentage == 0 ? 0.001d : mIrregularPercentage;
		mPercentageLabel = new BigDecimal(mCurrentPercentage).setScale(
				1,
				RoundingMode.HALF_EVEN)
				.toPlainString()
				+ "%";
		
		measurementDataAdapter.add(new DataPoint<String, Double>(mLabels[1] + " (" + mPercentageLabel + ")", mCurrentPercentage));
		
		mDataCursor.close();
		db.close();
		
		return measurementDataAdapter;
	}
	
	/**
	 * Builds a multi-series DataAdapter containing weight and BMI data. If complete information
	 * for computing the body fat ratio is available, it is fetched alongside other values and
	 * a third DataSet is provided.
	 * 
	 * @param dailyAverages             Whether the data are to be averaged on a 24h basis
	 * @param ageLimit                  How many days back to fetch
	 * 
	 * @return                         LinkedHashMap of data point sets
	 */
	public final LinkedHashMap<String, SimpleDataAdapter<Date, Double>> buildWeightSeries(boolean dailyAverages, int ageLimit) {

		// The factor scales only the plotted weight series; BMI and body fat below use the stored
		// weight unscaled.
		final double mWeightFactor = BPLApp.getWeightFactor();
		
		final LogProvider.LogDbHelper dbh = LogProvider.LogDbHelper.getInstance(getBaseContext());
		final SQLiteDatabase db = dbh.getReadableDatabase();
		
		final String mQueryTpl;
		
		if (ageLimit != 0) {
			mQueryTpl = "user=? AND for_stats=? AND weight IS NOT NULL AND weight > 0 AND "
						+ "date(date/1000,'unixepoch','localtime','start of day') >= date('now','localtime','start of day','-" + ageLimit + " days')";
		} else {
			mQueryTpl = "user=? AND for_stats=? AND weight IS NOT NULL AND weight > 0";
		}
		
		final NamedItem mUser = BPLApp.getCurrentUser();
		if (mUser == null) {
			return null;
		}
		
		// Only a user row with nonzero height and dob is returned; if there is none, the three -1
		// sentinels below remain and only the weight series is produced.
		final Cursor mUserInfo = getBaseContext().getContentResolver().query(LogProvider.userUri,
				new String[] { "height", "dob", "ismale" },
				"_id=? AND height<>0 AND dob<>0",
				new String[] { String.valueOf(mUser.id) }, null);
		
		int mAge = -1;
		double mBMIDiv = -1d;
		int mIsMale = -1;
		
		if (mUserInfo != null && mUserInfo.moveToFirst()) {
			// Stored weight multiplied by mBMIDiv gives BMI; for example, height 180 gives 1/3.24
			// ≈ 0.3086, so weight 81 yields 25.0.
			mBMIDiv = 1d / (mUserInfo.getDouble(0) * mUserInfo.getDouble(0) * 0.0001d);
			// dob is read as a year, and age is the difference in calendar years only, so where
			// the birthday falls in the year is ignored.
			final int mBirthYear = mUserInfo.getInt(1);
			if (mBirthYear > 0) {
				mAge = Calendar.getInstance().get(Calendar.YEAR) - mBirthYear;
			}
			// ismale enters the body fat formula as the multiplier of 10.8, so its stored numeric
			// value is used directly.
			mIsMale = mUserInfo.getInt(2);
			mUserInfo.close();
		}
		
		String mQuery;
		if (dailyAverages) {
			mQuery = "SELECT date, AVG(weight) FROM entries WHERE " 
					+ mQueryTpl + " GROUP BY strftime('%Y%m%d',date/1000,'unixepoch','localtime')";
		} else {
			mQuery = "SELECT date, weight FROM entries WHERE " + mQueryTpl;
		}
		
		mQuery += " ORDER BY date ASC";
		
		final Cursor mDataCursor = db.rawQuery(mQuery, new String[] { String.valueOf(mUser.id), String.valueOf(1) });
		if (mDataCursor == null) {
			db.close();
			return null;
		}
		
		if (!mDataCursor.moveToFirst()) {
			mDataCursor.close();
			db.close();
			return null;
		}
		
		SimpleDataAdapter<Date, Double> mWeightSeries = new SimpleDataAdapter<Date, Double>();
		SimpleDataAdapter<Date, Double> mBMISeries = new SimpleDataAdapter<Date, Double>();
		SimpleDataAdapter<Date, Double> mBFSeries = new SimpleDataAdapter<Date, Double>();
		LinkedHashMap<String, SimpleDataAdapter<Date, Double>> mSeriesSet = 
				new LinkedHashMap<String, SimpleDataAdapter<Date, Double>>();
		
		while (!mDataCursor.isAfterLast()) {
			
			final long mTimestamp = mDataCursor.getLong(0);
			final Date mDate = new Date(mTimestamp);
			double mSeriesValue = mDataCursor.getDouble(1);
			
			mWeightSeries.add(new DataPoint<Date, Double>(mDate, (mSeriesValue * mWeightFactor)));	
			
			// -1 is the sentinel for no usable user row, so BMI points exist only when height was
			// found.
			if (mBMIDiv != -1d) {
				mBMISeries.add(new DataPoint<Date, Double>(mDate, (mSeriesValue * mBMIDiv)));
			}
			
			// Body fat needs both age and sex, and age stays -1 when the birth year is not
			// positive. Example: stored weight 81 at height 180 (BMI 25), age 40 and ismale 1 give
			// 1.2*25 + 0.23*40 - 10.8 - 5.4 = 23.0.
			if (mAge != -1 && mIsMale != -1) {
				final double mBodyFat = mSeriesValue * 1.2d * mBMIDiv + 0.23d * mAge - 10.8d * mIsMale - 5.4d;
				mBFSeries.add(new DataPoint<Date, Double>(mDate, mBodyFat));
			}
			
			mDataCursor.moveToNext();
		}

		// The weight key carries the unit from BPLApp in brackets; empty BMI and body fat series
		// are left out, so the map holds one to three entries and always starts with weight.
		mSeriesSet.put(getBaseContext().getString(R.string.Weight) + " [" + BPLApp.getWeightUnit() + "]", mWeightSeries);
		
		if (!mBMISeries.isEmpty()) {
			mSeriesSet.put(getBaseContext().getString(R.string.BMI), mBMISeries);
		}
		
		if (!mBFSeries.isEmpty()) {
			mSeriesSet.put(getBaseContext().getString(R.string.BodyFat) + " [%]", mBFSeries);
		}
		
		mDataCursor.close();
		db.close();
		return mSeriesSet;
	}
	
	/**
	 * Builds a BMI-based weight distribution data adapter.
	 * 
	 * @param ageLimit                  How many days back to fetch
	 * 
	 * @return                         a DataAdapter object
	 */
	public final SimpleDataAdapter<String, Double> buildWeightDistribution(int ageLimit) {
		
		final LogProvider.LogDbHelper dbh = LogProvider.LogDbHelper.getInstance(getBaseContext());
		final SQLiteDatabase db = dbh.getReadableDatabase();
		
		final NamedItem mUser = BPLApp.getCurrentUser();
		if (mUser == null) {
			return null;
		}
		
		// Height must be positive, because no BMI can be computed without it, so null is returned
		// before any entry is read.
		final Cursor mUserInfo = getBaseContext().getContentResolver().query(LogProvider.userUri, 
				new String[] { "height" },
				"_id=? AND height>?",
				new String[] { String.valueOf(mUser.id), String.valueOf(0) }, null);

		if (mUserInfo == null || !mUserInfo.moveToFirst()) {
			return null;
		}

		final double mHeight = mUserInfo.getDouble(0);
		// This is the same divisor as in buildWeightSeries; height 170 gives 1/2.89, so weight
		// 72.25 maps to BMI 25.0. Stored weight is used unscaled, so the weight factor plays no
		// part here.
		final double mBMIDiv = 1d / (mHeight * mHeight * 0.0001d);
		mUserInfo.close();

		
		String mQuery = "SELECT weight FROM entries ";
		
		final String mQueryTpl;
		
		if (ageLimit != 0) {
			mQueryTpl = " WHERE user=? AND weight IS NOT NULL AND for_stats=? AND "
						+ "date(date/1000,'unixepoch','localtime','start of day') >= date('now','localtime','start of day','-" + ageLimit + " days')";
		} else {
			mQueryTpl = " WHERE user=? AND weight IS NOT NULL AND for_stats=?";
		}
		
		mQuery += mQueryTpl;
		
		final Cursor mDataCursor = db.rawQuery(mQuery, new String[] { String.valueOf(mUser.id), String.valueOf(1) });
		if (mDataCursor == null) {
			db.close();
			return null;
		}
		
		if (!mDataCursor.moveToFirst()) {
			mDataCursor.close();
			db.close();
			return null;
		}
		
		final String[] mLabels = getBaseContext().getResources().getStringArray(R.array.WGHDist);
		final double mMeasurementCount = mDataCursor.getCount();
		// Seven slots are indexed by the classifyBmi result, and the WGHDist labels are read at
		// the same indices.
		final double[] mWeightTable = new double[] { 0d, 0d, 0d, 0d, 0d, 0d, 0d };
		int mIndex;
		
		double mBMI;
		double mWeight;
		
		while (!mDataCursor.isAfterLast()) {
			mWeight = mDataCursor.getDouble(0);
			
			mBMI = mWeight * mBMIDiv;
			mIndex = BmiClassifier.classifyBmi(mBMI);
			
			// -1 marks a value that cannot be classified
			if (mIndex == -1) {
				mDataCursor.moveToNext();
				continue;
			}
			
			mWeightTable[mIndex] += 1d;
			mDataCursor.moveToNext();
		}
		
		SimpleDataAdapter<String, Double> mWeightDataAdapter = new SimpleDataAdapter<String, Double>();
		
		// Every slot yields a point, including empty ones at 0%, and skipped rows still count in
		// the denominator. Example: 20 rows with 5 in slot 2 give 25.0 as both the point value and
		// the label percentage.
		for (int i = 0, j = mWeightTable.length; i < j; i++) {
			final double mClassCount            = mWeightTable[i];
			final double mWeightPercentage      = mClassCount / mMeasurementCount * 100d;
			final String mPercentageLabel       = new BigDecimal(mWeightPercentage).setScale(1, RoundingMode.HALF_EVEN).toPlainString() + "%";
			mWeightDataAdapter.add(new DataPoint<String, Double>(mLabels[i] + " (" + mPercentageLabel + ")", mWeightPercentage));
		}
		
		mDataCursor.close();
		db.close();
		
		return mWeightDataAdapter;
	}
	
	/**
	 * Builds a single series of weight data and corresponding mean arterial pressure
	 * in order to chart their relationship.
	 * 
	 * @param ageLimit                  How many days back to fetch
	 * 
	 * @return                         LinkedHashMap holding the data point set
	 */
	public final LinkedHashMap<String, SimpleDataAdapter<Double, Double>> buildMapWeightSeries(int ageLimit) {

		final LogProvider.LogDbHelper dbh = LogProvider.LogDbHelper.getInstance(getBaseContext());
		final SQLiteDatabase db = dbh.getReadableDatabase();
		
		String mQuery = "SELECT weight, systolic, diastolic FROM entries";
		
		final String mQueryTpl;
		
		if (ageLimit != 0) {
			mQueryTpl = " WHERE user=? AND systolic IS NOT NULL AND diastolic IS NOT NULL"
					+ " AND weight IS NOT NULL AND weight > 0"
					+ " AND for_stats=? AND "
						+ "date(date/1000,'unixepoch','localtime','start of day') >= date('now','localtime','start of day','-" + ageLimit + " days')";
		} else {
			mQueryTpl = " WHERE user=? AND systolic IS NOT NULL AND diastolic IS NOT NULL"
					+ " AND weight IS NOT NULL AND weight > 0"
					+ " AND for_stats=?";
		}
		
		// Sorting by weight gives points in ascending x, which lets buildTrendLine span the full
		// range with its first and last point.
		mQuery += mQueryTpl + " ORDER BY weight ASC";
		
		final NamedItem mUser = BPLApp.getCurrentUser();
		if (mUser == null) {
			return null;
		}

		final Cursor mDataCursor = db.rawQuery(mQuery, new String[] { String.valueOf(mUser.id), String.valueOf(1) });
		if (mDataCursor == null) {
			db.close();
			return null;
		}
		
		if (!mDataCursor.moveToFirst()) {
			mDataCursor.close();
			db.close();
			return null;
		}
		
		SimpleDataAdapter<Double, Double> mMapWeightSeries = new SimpleDataAdapter<Double, Double>();
		LinkedHashMap<String, SimpleDataAdapter<Double, Double>> mSeriesSet =
				new LinkedHashMap<String, SimpleDataAdapter<Double, Double>>();
		
		double mWeight;
		double mMap;
		
		new StringBuilder("[DataMine] Data count: ").append(mDataCursor.getCount());
		
		while (!mDataCursor.isAfterLast()) {
			// Weight is converted to the display unit and rounded to one decimal, so with factor 1
			// both 80.04 and 79.96 become the x value 80.0.
			mWeight = mDataCursor.getDouble(0) * BPLApp.getWeightFactor();
			
			mWeight = new BigDecimal(mWeight)
			.setScale(1, RoundingMode.HALF_EVEN)
			.doubleValue();
			
			final double mSystolic = mDataCursor.getDouble(1);
			final double mDiastolic = mDataCursor.getDouble(2);
			// MAP here is diastolic plus one third of the difference between systolic and
			// diastolic; 120/80 gives 80 + 40/3 ≈ 93.3.
			mMap = mDiastolic + ((mSystolic - mDiastolic) / 3d);
			
			mMapWeightSeries.add(new DataPoint<Double, Double>(mWeight, mMap));
			mDataCursor.moveToNext();
		}
		
		mSeriesSet.put(getBaseContext().getString(R.string.MAP) + " [mmHg]",
				mMapWeightSeries);
		
		mDataCursor.close();
		db.close();
		return mSeriesSet;
	}
	
	/**
	 * Builds one scatter series pairing each reading's systolic value (x) with its diastolic value
	 * (y), using the same user, statistics and day-window filter as the other builders. It returns
	 * the series under a single key that names both pressures with the mmHg unit, or null when
	 * there is nothing to plot.
	 */
	public final LinkedHashMap<String, SimpleDataAdapter<Double, Double>> buildSystolicDiastolicSeries(int ageLimit) {
		
		final LogProvider.LogDbHelper dbh = LogProvider.LogDbHelper.getInstance(getBaseContext());
		final SQLiteDatabase db = dbh.getReadableDatabase();
		
		String mQuery = "SELECT systolic, diastolic FROM entries";
		
		final String mQueryTpl;
		
		if (ageLimit != 0) {
			mQueryTpl = " WHERE user=?"
					+ " AND systolic IS NOT NULL AND diastolic IS NOT NULL"
					+ " AND for_stats=? AND "
						+ "date(date/1000,'unixepoch','localtime','start of day') >= date('now','localtime','start of day','-" + ageLimit + " days')";
		} else {
			mQueryTpl = " WHERE user=?"
					+ " AND systolic IS NOT NULL AND diastolic IS NOT NULL"
					+ " AND for_stats=?";
		}
		
		// Sorting by systolic keeps x ascending, as buildTrendLine expects of its points.
		mQuery += mQueryTpl + " ORDER BY systolic ASC";
		
		final NamedItem mUser = BPLApp.getCurrentUser();
		if (mUser == null) {
			return null;
		}

		final Cursor mDataCursor = db.rawQuery(mQuery, new String[] { String.valueOf(mUser.id), String.valueOf(1) });
		if (mDataCursor == null) {
			db.close();
			return null;
		}
		
		if (!mDataCursor.moveToFirst()) {
			mDataCursor.close();
			db.close();
			return null;
		}
		
		LinkedHashMap<String, SimpleDataAdapter<Double, Double>> mSeriesSet =
				new LinkedHashMap<String, SimpleDataAdapter<Double, Double>>();
		
		SimpleDataAdapter<Double, Double> mSystolicDiastolicSeries = new SimpleDataAdapter<Double, Double>();
		
		double mSystolic;
		double mDiastolic;
		
		new StringBuilder("[DataMine] Data count: ").append(mDataCursor.getCount());
		
		while (!mDataCursor.isAfterLast()) {
			mSystolic = mDataCursor.getDouble(0);
			mDiastolic = mDataCursor.getDouble(1);
			
			mSystolicDiastolicSeries.add(new DataPoint<Double, Double>(mSystolic, mDiastolic));
			mDataCursor.moveToNext();
		}
		
		mSeriesSet.put(getBaseContext().getString(R.string.Systolic) + " / " + getBaseContext().getString(R.string.Diastolic) + " [mmHg]",
				mSystolicDiastolicSeries);
		
		mDataCursor.close();
		db.close();
		return mSeriesSet;
	}
	
	/**
	 * Returns the systolic and diastolic readings of the current user's statistics rows as two
	 * parallel double arrays keyed by their localized names, so index i of both arrays belongs to
	 * the same reading; it returns null under the same conditions as the other builders.
	 */
	public final LinkedHashMap<String, double[]> buildBpArrays(int ageLimit) {
		
		final LogProvider.LogDbHelper dbh = LogProvider.LogDbHelper.getInstance(getBaseContext());
		final SQLiteDatabase db = dbh.getReadableDatabase();

		String mQuery = "SELECT systolic, diastolic FROM entries";
		
		final String mQueryTpl;
		
		if (ageLimit != 0) {
			mQueryTpl = " WHERE user=?"
					+ " AND systolic IS NOT NULL AND diastolic IS NOT NULL"
					+ " AND for_stats=? AND "
						+ "date(date/1000,'unixepoch','localtime','start of day') >= date('now','localtime','start of day','-" + ageLimit + " days')";
		} else {
			mQueryTpl = " WHERE user=?"
					+ " AND systolic IS NOT NULL AND diastolic IS NOT NULL"
					+ " AND for_stats=?";
		}
		
		// No ORDER BY is added, so the arrays come back unsorted; buildPercentileAdapter needs
		// ascending input, so they must be sorted before being passed to it.
		mQuery += mQueryTpl;
		
		final NamedItem mUser = BPLApp.getCurrentUser();
		if (mUser == null) {
			return null;
		}

		final Cursor mDataCursor = db.rawQuery(mQuery, new String[] { String.valueOf(mUser.id), String.valueOf(1) });
		if (mDataCursor == null) {
			db.close();
			return null;
		}
		
		if (!mDataCursor.moveToFirst()) {
			mDataCursor.close();
			db.close();
			return null;
		}
		
		LinkedHashMap<String, double[]> mArrayMap = new LinkedHashMap<String, double[]>();
		
		// Both arrays are sized from the row count and filled by cursor position, which runs from
		// 0 to count-1 as the cursor advances, so each slot is written once.
		double[] mSystolicSeries = new double[mDataCursor.getCount()];
		double[] mDiastolicSeries = new double[mDataCursor.getCount()];
		int mPosition;
		
		new StringBuilder("[DataMine] Data count: ").append(mDataCursor.getCount());
		
		while (!mDataCursor.isAfterLast()) {
			mPosition = mDataCursor.getPosition();
			mSystolicSeries[mPosition] = mDataCursor.getDouble(0);
			mDiastolicSeries[mPosition] = mDataCursor.getDouble(1);
			mDataCursor.moveToNext();
		}
		
		mArrayMap.put(getBaseContext().getString(R.string.Systolic), mSystolicSeries);
		mArrayMap.put(getBaseContext().getString(R.string.Diastolic), mDiastolicSeries);
		
		mDataCursor.close();
		db.close();
		return mArrayMap;
	}
	
	/**
	 * Fits a linear regression over the given points and returns a line series
	 * spanning from the first to the last point.
	 * 
	 * @param mPoints                   Data points to fit
	 * 
	 * @return                         a LineSeries object
	 */
	public final LineSeries buildTrendLine(List<Data<Double, Double>> mPoints) {
		final SimpleRegression mRegression = new SimpleRegression();
		
		// SimpleRegression accumulates running sums for an ordinary least-squares fit of y on x as
		// the points are added.
		for (int i = 0, j = mPoints.size(); i < j; i++) {
			final Data<Double, Double> mPoint = mPoints.get(i);
			mRegression.addData(mPoint.getX().doubleValue(), mPoint.getY().doubleValue());
		}
		
		DataAdapter<Double, Double> mTrendAdapter = new DataAdapter<Double, Double>() {};
		LineSeries mTrendSeries = new LineSeries();
		
		// A straight line is fixed by two points, so only predictions at the first and last x are
		// kept; with points sorted by x, as buildMapWeightSeries and buildSystolicDiastolicSeries
		// return them, this spans the whole range. An empty list fails at get(0), and with fewer
		// than two points the fit has no slope, so predict returns NaN.
		final Data<Double, Double> mFirst = mPoints.get(0);
		final double mFirstValue = mRegression.predict(mFirst.getX());
		mTrendAdapter.add(new DataPoint<Double, Double>(mFirst.getX(), mFirstValue));
		
		final Data<Double, Double> mLast = mPoints.get(mPoints.size() - 1);
		final double mLastValue = mRegression.predict(mLast.getX());
		mTrendAdapter.add(new DataPoint<Double, Double>(mLast.getX(), mLastValue));
		
		mTrendSeries.setDataAdapter(mTrendAdapter);
		return mTrendSeries;
	}
	
	/**
	 * Builds the percentile curve of the given values, which must be sorted ascending and not
	 * empty: a point for every fifth percentile from 0 to 100, with the percentile as x and, as y,
	 * the value at that rank, interpolated linearly between neighbouring values.
	 * 
	 * @param mSortedValues             Values in ascending order
	 * 
	 * @return                         a DataAdapter of 21 points
	 */
	public final DataAdapter<Double, Double> buildPercentileAdapter(double[] mSortedValues) {
		final SimpleDataAdapter<Double, Double> mPercentiles = new SimpleDataAdapter<Double, Double>();
		// mLast is the highest index, so each percentile maps to a fractional rank between 0 and
		// mLast.
		final int mLast = mSortedValues.length - 1;
		
		for (int mPercentile = 0; mPercentile <= 100; mPercentile += 5) {
			final double mRank = mPercentile / 100d * mLast;
			final int mBelow = (int) Math.floor(mRank);
			final int mAbove = (int) Math.ceil(mRank);
			// Interpolates linearly between neighbouring values: for 10, 20, 30, 40, 50 (mLast 4),
			// the 30th percentile has rank 1.2, giving 20 + 0.2 × 10 = 22. At whole ranks mBelow
			// equals mAbove and the exact value is returned; a single input value gives 21 equal
			// points.
			final double mValue = mSortedValues[mBelow] + (mRank - mBelow) * (mSortedValues[mAbove] - mSortedValues[mBelow]);
			mPercentiles.add(new DataPoint<Double, Double>((double) mPercentile, mValue));
		}
		
		return mPercentiles;
	}
}
