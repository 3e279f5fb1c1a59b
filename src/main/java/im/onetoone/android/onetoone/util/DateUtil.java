/*
 * Turns a Unix timestamp in seconds into a relative label for message lists. The label is just
 * now, minutes ago, yesterday, a clock time, a weekday or a day and month, chosen in that order of
 * checks.
 */
package im.onetoone.android.onetoone.util;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.OneToOneApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class DateUtil {

	public static String getFormattedDate(long time) {
		String string;
		
		// The input time is in seconds, so the current time is converted to seconds before
		// subtracting.
		long currentTimeSeconds = System.currentTimeMillis() / 1000;
		long timeDelta = currentTimeSeconds - time;
		
		// A timestamp under 59 seconds old shows as just now. So does a future timestamp, whose
		// delta is negative.
		if (timeDelta < 59) {
			string = OneToOneApplication.getApplication().getString(R.string.just_now);
		} else {
			// Example: a delta of 150 seconds gives 2, shown as "2 " followed by the mins_left
			// string.
			int minsDelta = (int) timeDelta / 60;
			if (minsDelta < 59) {
				string = minsDelta + 
						" " + OneToOneApplication.getApplication().getString(R.string.mins_left);
			} else {
				Calendar c1 = Calendar.getInstance(); 
				// c1 is the same moment one day back; a match on year and day of year means the
				// message date was yesterday.
				c1.add(Calendar.DAY_OF_YEAR, -1);
				Calendar c2 = Calendar.getInstance(); 
				c2.setTime(new Date(time * 1000));

				if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
						&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
					string = OneToOneApplication.getApplication().getString(R.string.yesterday);
				} else  {
					DateTime dtNow = new DateTime();
					DateTime dt = new DateTime(time * 1000);
					// The same date as now (year, month and day) shows the clock time, for
					// example "14:05".
					if (dtNow.getYear() == dt.getYear() && dtNow.getMonthOfYear() == dt.getMonthOfYear() 
							&& dtNow.getDayOfMonth() == dt.getDayOfMonth()) {
						SimpleDateFormat df = new SimpleDateFormat("HH:mm");
						string = df.format(new Date(time * 1000));
					} else {
						// Within the same year and fewer than 6 days back by day of year, the
						// weekday name is shown. Dates across a new year fall through to "d MMM".
						if (dtNow.getYear() == dt.getYear() 
								&& dtNow.getDayOfYear() - dt.getDayOfYear() < 6) {
							SimpleDateFormat df = new SimpleDateFormat("EEEE");
							string = df.format(new Date(time * 1000));
						} else {
							Date d = new Date();
							d.setTime(time*1000);
							SimpleDateFormat df = new SimpleDateFormat("d MMM");					
							string = df.format(d);
						}
					}
				}				
			}
		}
		
		return string;
	}

}
