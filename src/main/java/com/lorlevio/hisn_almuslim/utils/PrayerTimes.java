package com.lorlevio.hisn_almuslim.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class PrayerTimes {

	double[] mTimes;
	private String[] mFormattedTimes;

	// Time Names
	public final static int FAJR = 0;
	public final static int SUNRISE = 1;
	public final static int DHUHR = 2;
	public final static int ASR = 3;
	public final static int SUNSET = 4;
	public final static int MAGHRIB = 5;
	public final static int ISHA = 6;
	public final static String INVALID_STR = "-----"; // The string used for invalid times

	// Time Formats
	public final static int FORMAT_TIME24 = 0; // 24-hour format
	public final static int FORMAT_TIME12 = 1; // 12-hour format
	public final static int FORMAT_TIME12_NS = 2; // 12-hour format with no suffix
	public final static int FORMAT_FLOATING = 3; // Floating point number
	public final static int FORMAT_DIGITS = 4; // 24-hour digits without colon

	// Juristic Methods
	public final static int JURISTIC_SHAFII = 0; // Shafii (standard)
	public final static int JURISTIC_HANAFI = 1; // Hanafi

	// Calculation Methods
	public final static int METHOD_JAFARI = 0; // Ithna Ashari
	public final static int METHOD_KARACHI = 1; // University of Islamic
												// Sciences, Karachi
	public final static int METHOD_ISNA = 2; // Islamic Society of North
												// America (ISNA)
	public final static int METHOD_MWL = 3; // Muslim World League (MWL)
	public final static int METHOD_MAKKAH = 4; // Umm Al-Qura, Makkah
	public final static int METHOD_EGYPT = 5; // Egyptian General Authority of
												// Survey
	public final static int METHOD_TEHRAN = 6; // Institute of Geophysics,
												// University of Tehran

	// Calculation method
	private int mMethod;

	// Juristic Methods (Asr)
	private int mAsrJuristic;

	// Adjusting Methods for Higher Latitudes
	private int mAdjustHighLats;

	// Time Formats
	private int mTimeFormat;

	// Offset Minutes for each prayer time
	private int[] mOffsets;

	// Daylight savings time in hours
	private int mDST;

	// Minutes offset for dhuhr
	private int mDhuhrDelay;

	private double mJDate, mLat, mLng;
	private double mTimeZone;
	private int[] mHours, mMinutes;

	// Angle parameters per calculation method
	private double[][] mParams;

	private boolean mCalculated;

	// Number of iterations needed to compute times
	private int mCalcIterations = 2;

	public PrayerTimes() {
		init();
	}

	// Set the calculation method
	public void setCalcMethod(int method) {
		mMethod = method;
	}

	public int getCalcMethod() {
		return mMethod;
	}

	// Set the juristic method for Asr
	public void setAsrJuristic(int juristic) {
		mAsrJuristic = juristic;
	}

	public int getAsrJuristic() {
		return mAsrJuristic;
	}

	// set the delay minutes for dhuhr
	public void setDhuhrDelay(int minutes) {
		mDhuhrDelay = minutes;
	}

	public int getDhuhrDelay() {
		return mDhuhrDelay;
	}

	// set the daylight savings time in hours
	public void setDST(int DST) {
		mDST = DST;
	}

	public int getDST() {
		return mDST;
	}

	// set the adjusting method for higher latitudes
	public void setAdjustHighLats(int adjustHighLats) {
		mAdjustHighLats = adjustHighLats;
	}

	public int getAdjustHighLats() {
		return mAdjustHighLats;
	}

	// set the time format
	public int getTimeFormat () {
		return mTimeFormat;}

	public void setTimeFormat(int timeFormat) {
		mTimeFormat = timeFormat;
	}

	// set the time zone
	public double getTimeZone() {
		return mTimeZone;
	}

	public void setTimeZone(double timeZone) {
		mTimeZone = timeZone;
	}

	// set the number of iterations needed to compute times
	public void setCalcIterations(int numIterations) {
		mCalcIterations = numIterations;
	}

	public int getCalcIterations() {
		return mCalcIterations;
	}

	// ---------------------- Set Location ---------------------
	public void setLocation(double latitude, double longitude) {
		mLat = latitude;
		mLng = longitude;
	}

	public double getLatitude()
	{
		return mLat;
	}

	public double getLongitude()
	{
		return mLng;
	}

	// ---------------------- Set Offsets ---------------------
	public void setOffset(int time, int value)
	{
		// time is one of FAJR..ISHA. value is in minutes and is applied by tuneTimes.
		mOffsets[time] = value;
	}

	public int getOffset(int time) {
		return mOffsets[time];
	}

	/**
	 * Null until calculateTimes has run; see isCalculated.
	 */
	public String getTime(int timeName) {
		return mFormattedTimes[timeName];
	}

	
	/**
	 * Filled only while formatting a non-NaN time in a text format. FORMAT_FLOATING leaves earlier
	 * values in place.
	 */
	public int getHours(int timeName) {
		return mHours[timeName];
	}

	public int getMinutes(int timeName) {
		return mMinutes[timeName];
	}

	public boolean isCalculated() {
		return mCalculated;
	}

	// Calculate prayer times
	// ---------------------- Get Prayer Times ---------------------
	public void calculateTimes(Calendar cal) {
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		calculateTimes(year, month, day);
	}

	/**
	 * month is 0-based as in Calendar.MONTH and is shifted to 1..12 for julianDate.
	 */
	public void calculateTimes(int year, int month, int day) {
		// Subtracting lng/360 of a day moves the date to local mean midnight, e.g. lng 45 gives
		// 0.125 day (3 hours).
		double lngDiff = mLng/360.0;

		mJDate = julianDate(year, (month + 1), day) - lngDiff;

		// Starting guesses in hours. Each iteration evaluates the sun at the previous estimates.
		mTimes = new double[]{5, 6, 12, 13, 18, 18, 18 };

		for (int i = 1; i <= mCalcIterations; i++) {
			// dayPortion divides in place, turning hours into fractions of a day, e.g. 6 becomes
			// 0.25.
			double[] t = dayPortion(mTimes);
			// Morning times pass 180 minus their angle, which computeAngleTime places before noon.
			// 0.833 is the sun's depression at sunset, mirrored as 179.167 for sunrise.
			double Fajr = computeAngleTime(180.0 - mParams[mMethod][PARAM_FAJR], t[0]);
			double Sunrise = computeAngleTime(179.167, t[1]);
			double Dhuhr = computeMidDay(t[2]);
			// Shadow factor is 1 for Shafii and 2 for Hanafi.
			double Asr = computeAsr(1.0 + mAsrJuristic, t[3]);
			double Sunset = computeAngleTime(0.833, t[4]);
			double Maghrib = computeAngleTime(mParams[mMethod][PARAM_MAGHRIB], t[5]);
			double Isha = computeAngleTime(mParams[mMethod][PARAM_ISHA], t[6]);

			mTimes = new double[]{ Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha };
		}

		// Zone shift and method rules run before DST and user offsets, so the offsets move the
		// final times.
		mTimes = adjustTimes(mTimes);
		mTimes = tuneTimes(mTimes);

		formatTimes(mTimes);

		mCalculated = true;
	}

	// -------------------- Interface Functions --------------------
	// format the computed times according to the time format
	private void formatTimes(double[] times) {
		mFormattedTimes = new String[7];

		if (mTimeFormat == FORMAT_FLOATING) {
			for (int i = 0; i < times.length; i++)
				mFormattedTimes[i] = Double.toString(times[i]);
		} else {
			for (int i = 0; i < times.length; i++) {
				switch (mTimeFormat) {
				case FORMAT_TIME24:
					mFormattedTimes[i] = floatToTime(i, times[i]);
					break;
				case FORMAT_TIME12:
					mFormattedTimes[i] = floatToTime(i,times[i], false);
					break;
				case FORMAT_TIME12_NS:
					mFormattedTimes[i] = floatToTime(i,times[i], false, true);
					break;
				case FORMAT_DIGITS:
					mFormattedTimes[i] = floatToTime(i,times[i], true, true, true);
					break;
				}
			}
		}
	}

	// convert double hours to 24h format
	private String floatToTime(int timeName, double time) {
		return floatToTime(timeName,time, true, false, false);
	}

	private String floatToTime(int timeName, double time, boolean twentyFour) {
		return floatToTime(timeName,time, twentyFour, false, false);
	}

	private String floatToTime(int timeName, double time, boolean twentyFour, boolean noSuffix) {
		return floatToTime(timeName, time, twentyFour, noSuffix, false);
	}

	private String floatToTime(int which, double time, boolean twentyFour, boolean noSuffix, boolean noColon) {
		int hour, minut;
		if (Double.isNaN(time)){
			return INVALID_STR;
		}

		// Example: 5.9958 h (5:59.75) becomes 6.0042 and prints 06:00. fixhour also wraps values
		// pushed past 24 by offsets.
		time = fixhour(time + 0.5 / 60); // add 0.5 minutes to round

		hour = (int) Math.floor(time);

		minut = (int) Math.floor((time - hour) * 60);

		String suffix, minStr = minut <= 9 ? "0" + minut : Integer.toString(minut);

		mHours[which] = hour;
		mMinutes[which] = minut;

		if (twentyFour) {
			return ((hour <= 9) ? "0" + hour : Integer.toString(hour)) + (noColon ? "" : ":") + minStr;
		} else {
			suffix = (hour >= 12) ? " PM" : " AM";
			// 0 becomes 12 AM and 13 becomes 1 PM. Hours are not zero-padded in 12-hour formats.
			hour = (hour == 0) ? 12 : (hour > 12) ? (hour - 12) : hour;
			return noSuffix ? hour + (noColon ? "" : ":") + minStr : hour + (noColon ? "" : ":") + minStr + suffix;
		}
	}

	// -------------------- Misc Functions --------------------
	// raw offset of the system time zone in hours
	public static double getSystemTimeZone() {
		TimeZone timez = TimeZone.getDefault();
		// The raw offset excludes DST and may be fractional, e.g. 5.5 for +05:30.
		return timez.getRawOffset() / 1000.0 / 3600.0;
	}

	// daylight savings of the system time zone in whole hours
	public static int getSystemDST() {
		TimeZone timez = TimeZone.getDefault();
		// Integer division drops partial hours, so a 30-minute saving gives 0.
		return timez.getDSTSavings() / (1000 * 60 * 60);
	}

	/**
	 * Expects month 1..12. January and February count as months 13 and 14 of the previous year.
	 */
	private double julianDate(int year, int month, int day) {
		if (month <= 2) {
			year -= 1;
			month += 12;
		}

		double A = Math.floor(year / 100.0);
		double B = 2.0 - A + Math.floor(A / 4.0);

		// Example: 2000-01-01 gives A 19, B -13 and 2451544.5, the Julian date at 0h UT.
		return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001
				* (month + 1))
				+ day
				+ B
				- 1524.5;
	}

	// ---------------------- Calculation Functions -----------------------

	// compute declination angle of sun and equation of time
	private double[] sunPosition(double jd) {
		// Days since 2451545.0 (2000-01-01 12h). Returns declination in degrees and the equation
		// of time in hours.
		double D = jd - 2451545.0;
		double g = fixangle(357.529 + 0.98560028 * D);
		double q = fixangle(280.459 + 0.98564736 * D);
		double L = fixangle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g));

		double e = 23.439 - 0.00000036 * D;

		double d = darcsin(dsin(e) * dsin(L));
		double RA = darctan2((dcos(e) * dsin(L)), dcos(L)) / 15.0;
		RA = fixhour(RA);

		double EqT = q / 15.0 - RA;
		return new double[] { d, EqT };
	}

	// compute declination angle of sun
	private double sunDeclination(double jd) {
		return sunPosition(jd)[0];
	}

	// compute equation of time
	private double equationOfTime(double jd) {
		return sunPosition(jd)[1];
	}

	// compute the Time of Zohr
	private double computeMidDay(double t) {
		double T = equationOfTime(mJDate + t);
		// Solar noon in hours at longitude 0. adjustTimes later shifts it by zone and longitude.
		double Z = fixhour(12 - T);

		return Z;
	}

	// compute the time at which the sun reaches a given angle
	private double computeAngleTime(double angle, double t) {
		double D = sunDeclination(mJDate + t);
		double Z = computeMidDay(t);

		double Beg = -dsin(angle) - dsin(D) * dsin(mLat);
		double Mid = dcos(D) * dcos(mLat);

		// When |Beg/Mid| exceeds 1, the sun never reaches the angle that day. acos then gives NaN,
		// printed as INVALID_STR unless the high-latitude rules replace it.
		double V = darccos(Beg / Mid) / 15.0;

		// Angles above 90 mark morning times, which are placed before noon.
		if (angle > 90.0)
			V = -V;

		return Z + V;
	}

	// compute the time of Asr
	private double computeAsr(double step, double t) // Shafii: step=1, Hanafi:
													// step=2
	{
		double D = sunDeclination(mJDate + t);
		// -G is the sun's altitude at which a shadow equals step times the object plus its noon
		// shadow.
		double G = -darccot(step + dtan(Math.abs(mLat - D)));

		return computeAngleTime(G, t);
	}

	// ---------------------------------------------------------------------

	// compute the difference between two times
	private double timeDiff(double time1, double time2) {
		// Hours from time1 forward to time2, wrapping midnight: 20 to 4 gives 8.
		return fixhour(time2 - time1);
	}

	// compute the night portion
	private double nightPortion(double angle) {
		double calc = 0;

		switch (mAdjustHighLats) {
		case HIGH_LAT_ANGLE_BASED:
			calc = (angle) / 60.0;
			break;
		case HIGH_LAT_MIDNIGHT:
			calc = 0.5;
			break;
		case HIGH_LAT_ONE_SEVENTH:
			calc = 0.14286;
			break;
		case HIGH_LAT_NONE:
			calc = 0;
			break;
		}

		return calc;
	}

	// convert hours to day portions
	private double[] dayPortion(double[] times) {
		for (int i = 0; i < 7; i++)
			times[i] = times[i] / 24.0;

		return times;
	}

	// apply daylight savings and per-time offsets
	private double[] tuneTimes(double[] times) {
		for (int i = 0; i < times.length; i++)
			times[i] = times[i] + mDST + mOffsets[i] / 60.0;

		return times;
	}

	private double[] adjustTimes(double[] times) {
		for (int i = 0; i < times.length; i++) {
			// Converts longitude-based solar time to zone time, e.g. zone 3 and lng 39 add 0.4 h.
			times[i] += mTimeZone - mLng / 15.0;
		}

		times[DHUHR] += mDhuhrDelay / 60.0; // Dhuhr

		// Maghrib is set before Isha, which may be counted from it.
		if (mParams[mMethod][PARAM_MAGHRIB_SELECTOR] == 1) // Maghrib as minutes after sunset
		{
			times[MAGHRIB] = times[SUNSET] + mParams[mMethod][PARAM_MAGHRIB] / 60.0;
		}

		if (mParams[mMethod][PARAM_ISHA_SELECTOR] == 1) // Isha as minutes after maghrib
		{
			times[ISHA] = times[MAGHRIB] + mParams[mMethod][PARAM_ISHA] / 60.0;
		}

		if (mAdjustHighLats != HIGH_LAT_NONE)
			times = adjustHighLatTimes(times);

		return times;
	}

	// adjust times in a prayer time array for higher latitudes
	private double[] adjustHighLatTimes(double[] times) {
		double nightTime = timeDiff(times[SUNSET], times[SUNRISE]);

		// adjust Fajr
		double FajrDiff = nightPortion(mParams[mMethod][PARAM_FAJR]) * nightTime; 

		// Example, angle-based: an 8 h night and Fajr angle 18 give 18/60*8 = 2.4 h. Fajr is moved
		// to no earlier than 2.4 h before sunrise, and a NaN Fajr is replaced the same way.
		if (Double.isNaN(times[FAJR]) || 
				timeDiff(times[FAJR], times[SUNRISE]) > FajrDiff)
		{
				times[FAJR] = times[SUNRISE] - FajrDiff;
		}

		// adjust Isha
		double IshaAngle = (mParams[mMethod][PARAM_ISHA_SELECTOR] == 0) ? 
				mParams[mMethod][PARAM_ISHA] : 18.0;

		// When Isha or Maghrib are given in minutes, fixed angles 18 and 4 set this limit.
		double IshaDiff = nightPortion(IshaAngle) * nightTime;

		if (Double.isNaN(times[ISHA]) || timeDiff(times[SUNSET]
				, times[ISHA]) > IshaDiff)
		{
		    times[ISHA] = times[SUNSET] + IshaDiff;
		}

		// adjust Maghrib
		double MaghribAngle = (mParams[mMethod][PARAM_MAGHRIB_SELECTOR] == 0) ? 
				mParams[mMethod][PARAM_MAGHRIB] : 4.0;

		double MaghribDiff = nightPortion(MaghribAngle) * nightTime;

		if (Double.isNaN(times[MAGHRIB]) || timeDiff(times[SUNSET]
				, times[MAGHRIB]) > MaghribDiff)
		{
		    times[MAGHRIB] = times[SUNSET] + MaghribDiff;
		}


		return times;
	}

	// ---------------- Trignometric Functions -----------------------

	// range reduce angle in degrees.
	private double fixangle(double a) {

		a = a - 360.0 * (Math.floor(a / 360.0));

		a = a < 0 ? (a + 360.0) : a;

		return a;
	}

	// range reduce hours to 0..24
	private double fixhour(double a) {
		a = a - 24.0 * (Math.floor(a / 24.0));
		a = a < 0 ? (a + 24.0) : a;
		return a;
	}

	// radian to degree
	private double radiansToDegrees(double alpha) {
		return ((alpha * 180.0) / Math.PI);
	}

	// degree to radian
	private double DegreesToRadians(double alpha) {
		return ((alpha * Math.PI) / 180.0);
	}

	// degree sin
	private double dsin(double d) {
		return (Math.sin(DegreesToRadians(d)));
	}

	// degree cos
	private double dcos(double d) {
		return (Math.cos(DegreesToRadians(d)));
	}

	// degree tan
	private double dtan(double d) {
		return (Math.tan(DegreesToRadians(d)));
	}

	// degree arcsin
	private double darcsin(double x) {
		double val = Math.asin(x);
		return radiansToDegrees(val);
	}

	// degree arccos
	private double darccos(double x) {
		double val = Math.acos(x);
		return radiansToDegrees(val);
	}

	// degree arctan2
	private double darctan2(double y, double x) {
		double val = Math.atan2(y, x);
		return radiansToDegrees(val);
	}

	// degree arccot
	private double darccot(double x) {
		// atan2(1, x) keeps x = 0 valid, giving 90 degrees.
		double val = Math.atan2(1, x);
		return radiansToDegrees(val);
	}

	// ---------------- Initiatisation Functions -----------------------

	private void init() {
		mMethod = METHOD_MAKKAH;
		mAsrJuristic = JURISTIC_SHAFII;
		mAdjustHighLats = HIGH_LAT_ANGLE_BASED;

		mTimeFormat = FORMAT_TIME24;
		mTimeZone = getSystemTimeZone();
		mDhuhrDelay = 0;
		mDST = 0;

		mHours = new int[7];
		mMinutes = new int[7];

		mOffsets = new int[] { 0, 0, 0, 0, 0, 0, 0 };

		// Columns follow the PARAM_ constants and rows follow the METHOD_ constants. A selector of
		// 1 makes the next column minutes after the previous time; 0 makes it an angle. Makkah
		// puts Isha 90 minutes after Maghrib.
		mParams = new double[][] { 
			//         | FAJR| MAG_SEL | MAG | ISHA_SEL | ISHA
			/*Jafari*/ {16  , 0       , 4   , 0        , 14  },
			/*Karachi*/{18  , 1       , 0   , 0        , 18  },
			/*ISNA*/   {15  , 1       , 0   , 0        , 15  },
			/*MWL*/    {18  , 1       , 0   , 0        , 17  },
			/*MAKKAH*/ {18.5, 1       , 0   , 1        , 90  },
			/*Egypt*/  {19.5, 1       , 0   , 0        , 17.5},
			/*Tehran*/ {17.7, 0       , 4.5 , 0        , 14  }
		};

		mCalcIterations = 2;
		mCalculated = false;
	}

	private static final int 
	PARAM_FAJR = 0,
	PARAM_MAGHRIB_SELECTOR = 1, PARAM_MAGHRIB = 2,
	PARAM_ISHA_SELECTOR = 3, PARAM_ISHA = 4;

	//Adjusting Methods for Higher Latitudes
	public static final int HIGH_LAT_NONE = 0; // no adjustment
	public static final int HIGH_LAT_MIDNIGHT = 1; // middle of night
	public static final int HIGH_LAT_ONE_SEVENTH = 2; // 1/7th of night
	public static final int HIGH_LAT_ANGLE_BASED = 3; // angle/60th of night

}
