package com.solrevio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A class that holds the most general static utility functions.
 * 
 */
public class Utils {

	/** Predetermined date format for timestamp strings */
	static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** String to Date with 'yyyy-MM-dd HH:mm:ss' format */
	public static Date string2Date(String sDate) {

		// Returns null for null input or text that does not parse. Parsing starts at the beginning
		// and need not consume the whole string, so text after the seconds field is ignored.
		Date date;
		if (sDate == null) {

			date = null;
		} else {

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				date = format.parse(sDate);
			} catch (ParseException e) {
				Log.d("1111", "EEEE" + e.toString());
				date = null;
				e.printStackTrace();
			}
		}

		return date;
	}

	/** String to Date with a selected format */
	public static Date string2Date(String sDate, String textFormat) {

		Date date;
		// The text must have exactly as many characters as the pattern, so a pattern of "yyyyMMdd"
		// only accepts 8-character strings; anything else returns null without parsing.
		if ((sDate == null) || (textFormat == null) || (textFormat.length() != sDate.length())) {

			date = null;
		} else {

			SimpleDateFormat format = new SimpleDateFormat(textFormat);
			try {
				date = format.parse(sDate);
			} catch (ParseException e) {
				Log.d("1111", "EEEE" + e.toString());
				date = null;
				e.printStackTrace();
			}
		}

		return date;
	}

	/** Date to String formatting */
	public static String date2String(Date date, String textFormat) {

		SimpleDateFormat format = new SimpleDateFormat(textFormat);

		return format.format(date);
	}

	/** Date to String formatting with the given locale */
	public static String date2String(Date date, String textFormat, Locale locale) {

		SimpleDateFormat format = new SimpleDateFormat(textFormat, locale);

		return format.format(date);
	}

	/** Date difference */
	public static long diffDate(long milsec1, long milsec2) {

		// The result is truncated toward zero, so +36 hours gives 1 and -36 hours gives -1. It
		// uses plain milliseconds, not calendar days.
		long diffInMSec = (milsec2 - milsec1);

		return (long) (diffInMSec / (24 * 60 * 60 * 1000.0));
	}

	/** Date difference in days, counted by stepping through the calendar */
	public static long diffDate2(long milsec1, long milsec2) {

		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(milsec1);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(milsec2);
		long day;

		// Counting is asymmetric. Forward, any partial day counts as a whole day (2.5 days gives
		// 3). Backward, the count is negated and then raised by one when nonzero (2.5 days back
		// gives -2).
		if (milsec1 > milsec2) {
			day = -daysBetween(c2, c1);
			if (day != 0)
				day = day + 1;
		} else {
			day = daysBetween(c1, c2);
		}

		return day;
	}

	/** For the diffDate2(long, long) */
	private static long daysBetween(Calendar startDate, Calendar endDate) {

		Calendar date = (Calendar) startDate.clone();
		long daysBetween = 0;

		// Steps one calendar day at a time in the default time zone until the end is reached or
		// passed. Equal instants give 0, and the cost grows with the span.
		while (date.before(endDate)) {
			date.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}

		return daysBetween;
	}

	/**
	 * Date-specific method that returns a date corresponding to the given
	 * timestamp string.
	 * 
	 * @param sDate
	 *            Date type in a string
	 * @return Date type
	 */
	public static Date timestampToDate(String sDate) {
		Date date;
		try {
			// Uses the class-wide formatter with the fixed 'yyyy-MM-dd HH:mm:ss' pattern;
			// unparseable text gives null.
			date = format.parse(sDate);
		} catch (ParseException e) {
			date = null;
			e.printStackTrace();
		}
		return date;
	}

	/** Check if a string is a numeric string */
	public static boolean isNumber(String value) {

		boolean bReturn = false;

		try {
			// Only base-10 values that fit in an int count. Decimals, blanks, null and
			// out-of-range digits all give false.
			Integer.parseInt(value);
			bReturn = true;
		} catch (Exception e) {
		}

		return bReturn;
	}

	/* File Controlling Functions */
	/** Makes directories */
	public static boolean makeDir(String path) {

		boolean ret = false;
		File file = new File(path);

		// Returns true for any existing path, even one that is a regular file.
		if (file.exists()) {
			ret = true;
		} else {
			ret = file.mkdirs();
		}

		return ret;
	}

	/** Erases all contents of a directory */
	public static boolean deleteFiles(String directory) {

		boolean ret = true;

		File f = new File(directory);

		// listFiles gives null when the path is not a readable directory, so that case returns
		// false. Only direct children are removed, and a non-empty subdirectory fails without
		// stopping the loop.
		File[] files = f.listFiles();

		if (files != null) {

			for (File file : files) {
				if (!file.delete()) {
					ret = false;
				}
			}
		} else {
			ret = false;
		}

		return ret;
	}

	/** Round */
	public static double round(double value, int places) {

		double dReturn = value;

		// A zero value or zero or negative places returns the input unchanged. Example: 1.2567
		// with 2 places gives 125.67, which rounds to 126, giving 1.26.
		if ((value != 0) && (places > 0)) {
			double dm = Math.pow(10, places);
			dReturn = Math.round(value * dm) / dm;
		}

		return dReturn;
	}

	/** Bitmap decode */
	public static Bitmap decodeData(String format, byte[] data, int cols, int rows) {

		Bitmap bitmap = null;

		// A null format also returns null, because the exception it raises below is caught.
		if ((data == null) || (cols < 0) || (rows < 0)) {
			return bitmap;
		}

		Log.d("1111", "in");

		try {
			if (format.contains("RGB")) {
				// RGB Data
				Log.d("1111", "rgb");
				// Expects 3 bytes per pixel (R, G, B), row-major, at least rows*cols*3 bytes. A
				// shorter array, or a zero width or height, ends in the catch and returns null.
				int[] pixels = new int[rows * cols];

				for (int i = rows - 1; i >= 0; --i) {
					for (int j = cols - 1; j >= 0; --j) {
						int idx = i * cols + j;
						// -0x1000000 sets alpha to opaque: bytes 0x12, 0x34, 0x56 become
						// 0xFF123456.
						pixels[idx] = -0x1000000 + ((data[idx * 3] & 0xFF) << 16) + ((data[idx * 3 + 1] & 0xFF) << 8) + (data[idx * 3 + 2] & 0xFF);
					}
				}

				bitmap = Bitmap.createBitmap(pixels, cols, rows, Bitmap.Config.ARGB_8888);
			} else {
				// JPG Data
				Log.d("1111", "rgb else");
				BitmapFactory.Options op = new BitmapFactory.Options();
				// Any other format is treated as compressed image data; undecodable bytes yield
				// null.
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, op);
			}

			Log.d("1111", "out");
		} catch (Exception e) {
			Log.d("1111", "array index exception :" + e.toString());
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Decode a file without memory error, with consideration of system
	 * resources
	 */
	public static Bitmap decodeFile(File f) {

		Bitmap bitmap = null;
		try {

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions and uses up its stream, so the file is
			// opened a second time for the real decode.
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			// Size to show
			final int REQUIRED_SIZE = 70;

			// Calculate size to decode
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halves while both halves stay at least 70. Example: 1000x800 goes to 500x400, then
			// 250x200, then 125x100, so the scale is 8. If the bounds are unknown (-1), the scale
			// stays 1.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();

		} catch (IOException e) {
		}

		// A missing file returns null.
		return bitmap;
	}

	/** Return byte array of bitmap */
	public byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

		return stream.toByteArray();
	}

	/** Deletes the file at the given path if it exists */
	public static boolean deleteFile(String path) {

		boolean ret = false;
		Log.d("1111", "deleteFile: " + path);
		File file = new File(path);

		// Returns true whenever the file existed, even if delete reported false; a missing path
		// returns false.
		if (file.exists()) {
			try {
				boolean isDelete = file.delete();
				Log.d("1111", "deletion:" + isDelete);
				ret = true;
			} catch (Exception e) {
				Log.d("1111", e.toString());
			}
		}

		return ret;
	}

	/** Splits the given string */
	public static String[] splitString(String str) {

		if (str == null)
			return null;

		if (!str.contains("|"))
			return new String[] { str };

		// The pipe is escaped because split takes a regex. Trailing empty fields are dropped
		// ("a|b||" gives 2 elements); leading ones are kept ("|a" gives "" and "a").
		return str.split(("\\|"));
	}

	/** Is the given string non-empty */
	public static boolean checkUiInput(String text) {
		boolean ret = true;

		if (text == null) {
			ret = false;
		} else if (text.trim().length() == 0) {
			ret = false;
		}

		return ret;
	}

	/** Is the given string a number in a predetermined range */
	public static boolean checkUiNumber(String text, int maxValue, boolean includeZero) {

		boolean ret = true;

		if (text == null) {
			ret = false;
		} else if (text.trim().length() == 0) {
			ret = false;
		} else {
			try {
				// The text is parsed untrimmed, so " 5" fails here even though the blank check
				// passed. The accepted range is 0 to maxValue inclusive.
				int iValue = Integer.parseInt(text);

				if ((iValue < 0) || (iValue > maxValue)) {
					ret = false;
				}

				if (!includeZero) {
					if (iValue == 0) {
						ret = false;
					}
				}
			} catch (Exception e) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Is the given string a number on a predetermined range on a predetermined
	 * distance
	 */
	public static boolean checkUiNumber(String text, int minValue, int maxValue, boolean includeZero) {

		boolean ret = true;

		if (text == null) {
			ret = false;
		} else if (text.trim().length() == 0) {
			ret = false;
		} else {
			try {
				int iValue = Integer.parseInt(text);

				// The accepted range is minValue to maxValue inclusive, and never below 0.
				if ((iValue < 0) || (iValue > maxValue) || (iValue < minValue)) {
					ret = false;
				}

				if (!includeZero) {
					if (iValue == 0) {
						ret = false;
					}
				}
			} catch (Exception e) {
				ret = false;
			}
		}

		return ret;
	}

	/** Is the given string void or not */
	public static boolean checkUiVoid(String text) {
		boolean ret = false;

		if (text == null) {
			ret = true;
		} else if (text.trim().length() == 0) {
			ret = true;
		}

		return ret;
	}

	/** Can the app write to the external storage or not */
	public static boolean canWriteToFlash() {
		boolean ret = false;
		String state = Environment.getExternalStorageState();

		// A read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			ret = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		}

		return ret;
	}

	/** Count the number of lines */
	public static int countLines(String str) {
		// Empty input counts as 1 line. Trailing line breaks are dropped, so "a\n\n" counts as 1.
		String[] lines = str.split("\r\n|\r|\n");
		return lines.length;
	}

	/** Copy file */
	public static boolean copyfile(String srFile, String dtFile) {

		// Returns true only when every byte was copied and both files closed. The destination is
		// overwritten.
		boolean ret = false;
		File src = null;
		File dst = null;
		InputStream in = null;
		OutputStream out = null;

		try {
			src = new File(srFile);
			dst = new File(dtFile);

			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			try {

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;

				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				ret = true;

			} catch (IOException e) {
				System.out.println(e.getMessage());
			}

		} catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage() + " in the specified directory.");
		}

		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			ret = false;
			System.out.println(e.getMessage());
		}

		return ret;
	}

	/** Check file path existence */
	public static boolean isFileExist(String filePath) {
		File file = new File(filePath);

		return file.exists();
	}
}
