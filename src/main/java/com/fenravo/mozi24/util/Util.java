/*
 * Static helpers used across the app: cache keys and sized image paths, image download, date
 * arithmetic and showtime checks, grouping of showtimes into display rows, cast and crew text,
 * favourite-id parsing, a connectivity check and an error dialog that is shown only once at a
 * time. getFutureMovieTimes is the main pipeline. It copies cinema name and city into each
 * MovieTime from the map, sorts the list, then walks it to emit header rows and date rows, joining
 * the text with getTimes and getTimesFix. The two date formatters and the dialog reference are
 * static state shared by every caller.
 */
package com.fenravo.mozi24.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.fenravo.mozi24.Mozi24;
import com.fenravo.mozi24.xml.dto.Cinema;
import com.fenravo.mozi24.xml.dto.MovieInfo;
import com.fenravo.mozi24.xml.dto.MovieTime;
import com.fenravo.mozi24.xml.dto.Person;

import hu.bririlio.mozi24.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Util {

	private static final String TAG = "Util";
	/**
	 * Formats the current time for getRefreshTime as month.day. hour:minute, e.g. "03.14. 09:05".
	 */
	private static final SimpleDateFormat refreshParser = new SimpleDateFormat("MM.dd. HH:mm");
	/**
	 * Parses the string inFuture builds by joining a yyyy-MM-dd date and an HH:mm time with a
	 * hyphen.
	 */
	private static final SimpleDateFormat movieDateTimeParser = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
	/**
	 * Holds the last dialog from showOoopsDialog, so that a call made while it is still visible
	 * does nothing.
	 */
	private static AlertDialog alertDialog;

	private Util() {
	}

	public static String getUrlForCache(String url) {

		return URLEncoder.encode(url.replaceAll(URLEncoder.encode("|"), "").replace("https://cinema-site.example/", ""));

	}

	/**
	 * Loads an image from the given url (bodies of 512000 bytes or more are skipped)
	 * 
	 * @param url
	 * @return can be null
	 */
	public static Drawable loadImageFromUrl(String url) {
		if (Mozi24.log) {
			Log.i(TAG, "url: " + url);
		}

		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).build();
		InputStream inputStream = null;
		try {
			final Response response = client.newCall(request).execute();
			// A body whose declared length is 512000 bytes or more is not decoded, and the method
			// falls through to return null.
			if (response.body() != null && response.body().contentLength() < 512000) {
				inputStream = response.body().byteStream();
				// decodeStream returns null for data it cannot decode, and that case also ends in
				// a null result.
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				if (bitmap != null) {
					return new BitmapDrawable(bitmap);
				}
			}
			response.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}

		return null;
	}

	public static String addDimensionToImagePath(String path, int width, int height) {
		StringBuilder builder = new StringBuilder();
		// A non-empty path must contain a dot, or substring fails. For example, "img/poster.jpg"
		// with 120 and 180 becomes "img/poster_120x180.jpg", and a null or blank path gives "".
		if (!Util.empty(path)) {
			builder.append(path.substring(0, path.lastIndexOf('.'))).append('_').append(width).append('x').append(height).append(path.substring(path.lastIndexOf('.')));
		}
		return builder.toString();
	}

	public static String getRefreshTime() {
		return refreshParser.format(new Date());
	}

	/**
	 * Returns today's date minus x days, formatted with the caller's formatter; the month fix-up
	 * below steps back only one month.
	 */
	public static String getXDayAgo(int x, DateFormat formatter) {
		Calendar instance = Calendar.getInstance();
		int year = instance.get(Calendar.YEAR);
		int month = instance.get(Calendar.MONTH);
		int day = instance.get(Calendar.DATE) - x;
		// The day fell below 1, so move to the previous month and add its length. For example,
		// March 3 with x = 5 gives day -2, February, and -2 + 28 = 26 in a common year.
		if (day < 1) {
			month--;
			switch (month) {
			case Calendar.JANUARY:
			case Calendar.MARCH:
			case Calendar.MAY:
			case Calendar.JULY:
			case Calendar.AUGUST:
			case Calendar.OCTOBER:
			case Calendar.DECEMBER:
				day += 31;
				break;
			case Calendar.FEBRUARY:
				// Gregorian leap-year rule applied to the current year, which is correct because
				// the February reached here is in that same year.
				day += year % 4 == 0 && year % 100 != 0 || year % 400 == 0 ? 29 : 28;
				break;
			case Calendar.APRIL:
			case Calendar.JUNE:
			case Calendar.SEPTEMBER:
			case Calendar.NOVEMBER:
				day += 30;
				break;
			default:
				// stepped back from January into December of the previous year
				year--;
				month = Calendar.DECEMBER;
				day += 31;
				break;
			}
		}
		// Calendar.getInstance() is lenient by default, so a day that is still below 1 is rolled
		// back further by set.
		instance.set(year, month, day);
		return formatter.format(instance.getTime());
	}

	public static boolean empty(String s) {
		return s == null || "".equals(s.trim());
	}

	/**
	 * Returns rows of two kinds. A header row is [cinemaName, cinemaId]; it is followed by date
	 * rows of the form [date, cinemaId, joined time lines]. Side effect: every MovieTime in the
	 * input gets its name and city set, and the input list is re-sorted in place.
	 */
	public static List<List<String>> getFutureMovieTimes(List<MovieTime> cinemas, LinkedHashMap<Integer, Cinema> cinemaMap) {
		// feltöltjük a komplexszűrés és a rendezés miatt szükséges attribútumokat
		for (MovieTime time : cinemas) {
			Cinema cinema = cinemaMap.get(time.cinemaId);
			// An entry whose cinemaId is absent from the map keeps its current name and city. If
			// that name is empty, the entry is skipped in the loop below.
			if (cinema == null) {
				Log.e("", "The following cinemaId is not found: " + time.cinemaId);
				continue;
			}
			time.cinemaName = cinema.name;
			time.city = cinema.city;
		}
		// Sorts by city, then by natural order of the cinema name, so all entries for one cinema
		// are adjacent before grouping.
		Collections.sort(cinemas, new Comparator<MovieTime>() {

			@Override
			public int compare(MovieTime lhs, MovieTime rhs) {
				int city = lhs.city.compareTo(rhs.city);
				if (city == 0) {
					return StringUtils.compareNatural(lhs.cinemaName, rhs.cinemaName);
				}
				return city;
			}
		});

		// currentDate, currentTimes and currentCinemaId describe the group still being collected;
		// a group is flushed as a date row whenever the cinema or the date changes.
		List<List<String>> rows = new ArrayList<List<String>>();
		String currentDate = "";
		List<String> currentTimes = new ArrayList<String>();
		int currentCinemaId = -1;
		for (int i = 0; i < cinemas.size(); i++) {
			MovieTime cinema = cinemas.get(i);
			if (TextUtils.isEmpty(cinema.cinemaName)) {
				continue;
			}
			List<MovieTime.DateTimes> dateTimes = cinema.dateTimes;
			// Only the first DateTimes of each entry is used; entries with an empty dateTimes list
			// are ignored.
			if (dateTimes.size() > 0) {
				if (currentDate.equals("")) {
					currentDate = dateTimes.get(0).date;
				}
				// Trace: A/d1, A/d1, A/d2, B/d1 yields [A,id], [d1,id,t1+t2], [d2,id,t3], [B,id],
				// [d1,id,t4]. The last of these rows comes from the final flush.
				if (currentCinemaId != cinema.cinemaId) {
					if (currentCinemaId != -1) {
						// ha volt előző, elmentjük
						List<String> dateRow = new ArrayList<String>();
						dateRow.add(currentDate);
						dateRow.add(Integer.toString(currentCinemaId));
						dateRow.add(getTimesFix(currentTimes));
						rows.add(dateRow);
					}
					currentCinemaId = cinema.cinemaId;
					currentDate = dateTimes.get(0).date;
					List<String> row = new ArrayList<String>();
					row.add(cinema.cinemaName);
					row.add(Integer.toString(cinema.cinemaId));
					rows.add(row);
					currentTimes.clear();
				} else {
					// Same cinema but a new date, so the collected times are emitted under the
					// previous date before the new date starts.
					if (!currentDate.equals(cinema.dateTimes.get(0).date)) {
						List<String> dateRow = new ArrayList<String>();
						dateRow.add(currentDate);
						dateRow.add(Integer.toString(cinema.cinemaId));
						dateRow.add(getTimesFix(currentTimes));
						rows.add(dateRow);
						currentTimes.clear();
						currentDate = dateTimes.get(0).date;
					}
				}
				if (dateTimes.get(0).times.size() > 0) {
					// Each entry adds one line: its times, a space, the show-info text and a
					// newline.
					currentTimes.add(getTimes(dateTimes.get(0).times) + " " + cinema.getShowInfoString() + "\n");
				}
			}
		}
		// Flushes the last group. With no usable entry at all, this still adds ["", "-1", ""].
		List<String> dateRow = new ArrayList<String>();
		dateRow.add(currentDate);
		dateRow.add(Integer.toString(currentCinemaId));
		dateRow.add(getTimesFix(currentTimes));
		rows.add(dateRow);
		return rows;
	}

	/**
	 * Concatenates the set in its iteration order with no separator added.
	 */
	private static String getTimes(Set<String> timeSet) {
		StringBuffer sb = new StringBuffer();
		for (String time : timeSet) {
			sb.append(time);
		}
		return sb.toString();
	}

	/**
	 * Concatenates the collected lines; each already ends in a newline.
	 */
	private static String getTimesFix(List<String> timeList) {
		StringBuffer sb = new StringBuffer();
		for (String time : timeList) {
			sb.append(time);
		}
		return sb.toString();
	}

	/**
	 * 
	 * @param date
	 * @param time
	 * @param delay
	 *            - minutes
	 */
	public static boolean inFuture(String date, String time, int delay) {
		Date dateTime;
		try {
			dateTime = movieDateTimeParser.parse(date + "-" + time);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		Calendar now = Calendar.getInstance();
		// Shifts now back by delay minutes. With delay 15, a show at 18:00 checked at 18:10
		// compares against 17:55, so it still counts as future. An unparsable date or time gives
		// false.
		now.setTimeInMillis(now.getTimeInMillis() - 60 * 1000 * delay);
		return dateTime.after(now.getTime());
	}

	public static int getPixelForDp(int dp, Context c) {
		float scale = c.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating to round to the nearest pixel; e.g. 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.
		return (int) (dp * scale + 0.5f);
	}

	public static int[] getFavIds(SharedPreferences settings) {
		String favCinemas = settings.getString("FAV_CINEMAS", "");
		int[] result = null;
		String[] s = favCinemas.split(",");
		// An empty preference returns null rather than an empty array; "1,4,9" gives [1, 4, 9].
		if (favCinemas.length() != 0 && s.length > 0) {
			result = new int[s.length];
			for (int i = 0; i < s.length; i++) {
				// A non-numeric entry throws NumberFormatException out of this method.
				result[i] = Integer.parseInt(s[i]);
			}
		}
		return result;
	}

	public static String getClassNameWithoutPackageName(String className) {
		if (className == null) {
			return null;
		}
		String[] packageName = className.split("\\.");
		// Keeps the text after the last dot; e.g. "a.b.Main" gives "Main", and a name with no dot
		// is returned whole.
		return packageName[packageName.length - 1];
	}

	/**
	 * Visszaadja egy filmhez tartozó színészeket
	 * 
	 * @param movieInfo
	 * @param context
	 */
	public static CharSequence getMovieInfoActors(MovieInfo movieInfo, Context context) {
		StringBuilder actors = new StringBuilder();
		for (int i = 0; i < movieInfo.staff.size(); i++) {
			Person person = movieInfo.staff.get(i);
			// Staff entries with type_id "1" are listed as actors, one per line, with the
			// character name in parentheses when it is present.
			if (person.type_id.equals("1")) {
				actors.append(person.name + (!person.character_name.equals("") ? (" (" + person.character_name + ")") : "") + "\n");
			}
		}
		return actors.toString();
	}

	/**
	 * Visszaadja egy filmhez tartozó stábot
	 * 
	 * @param movieInfo
	 * @param context
	 */
	public static CharSequence getMovieInfoStaff(MovieInfo movieInfo, Context context) {
		StringBuilder staff = new StringBuilder();
		String lastid = "";
		for (int i = 0; i < movieInfo.staff.size(); i++) {
			Person person = movieInfo.staff.get(i);
			// Non-actor staff are grouped by runs of equal type_id, e.g. "Director: X, Y\nWriter:
			// Z". A type that recurs after a different type starts a new line.
			if (!person.type_id.equals("1")) {
				if (lastid.equals("")) {
					lastid = person.type_id;
					staff.append(person.type + ": " + person.name);
				} else if (person.type_id.equals(lastid)) {
					staff.append(", " + person.name);
				} else {
					staff.append("\n");
					lastid = person.type_id;
					staff.append(person.type + ": " + person.name);
				}
			}
		}
		return staff.toString();
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Counts only Wi-Fi and mobile networks; either one being connected is enough.
		if ((wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected())) {
			return true;
		}
		return false;
	}

	public static void showOoopsDialog(Context context) {
		// Avoids stacking a second identical dialog while one is visible.
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("Mozi24");
		dialog.setMessage(context.getString(R.string.oooops));
		dialog.setPositiveButton(context.getString(R.string.general_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Not cancelable, so only the OK button closes it.
		dialog.setCancelable(false);
		alertDialog = dialog.create();
		alertDialog.show();
	}
}
