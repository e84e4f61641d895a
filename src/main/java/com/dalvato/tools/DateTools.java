package com.dalvato.tools;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import uk.co.ee.clonephone.R;

/**
 * This class contains all the useful time-related management.
 */
public class DateTools {

	private static final String TAG = "DateTools - ";

	/**
	 * Base values of the relative references built by getRelativeTimeByDay and read back by
	 * getRelativeTimeByDayRessource; a reference is base plus count, so 3 weeks is 13 and 5 months
	 * is 25. Days stay below 7, weeks below 5 and months below 13, so the bands never overlap.
	 */
	public static final int DAY = 0; // days (sample: 3 days ago)
    public static final int WEEK = 10; // weeks (sample: 3 weeks ago)
    public static final int MONTH = 20; // months (sample: 10 months ago)
    public static final int YEAR = 40; // years

    /**
     * Convert a date ddMMyyyy to a long value.
     * @param a_Date String date with a ddMMyyyy format
     * @return A long value of the date.
     */
    public static long toTimeInMillis(String a_Date) {
        long longDate = 0;
        // Returns 0 for null or any length other than 8; the slices are day [0,2), month [2,4) and
        // year [4,8), and a non-numeric slice throws NumberFormatException.
        if(a_Date != null && a_Date.length() == 8) {
            // Only year, month and day are set, so the result keeps the current time of day,
            // milliseconds included.
            Calendar calendar = Calendar.getInstance();
            String temp = a_Date.substring(0, 2);
            if(temp != null && temp.length() > 0) {
                int day = Integer.parseInt(temp);
                temp = a_Date.substring(2, 4);
                if(temp != null && temp.length() > 0) {
                    int month = Integer.parseInt(temp);
                    // Calendar months are zero-based, so "03" becomes 2.
                    month --;
                    temp = a_Date.substring(4);
                    if(temp != null && temp.length() > 0) {
                        int year = Integer.parseInt(temp);
                        calendar.set(year, month, day);
                        longDate = calendar.getTimeInMillis();
                    }
                }
            }
        }

        return longDate;
    }

    /**
     * Create a date with the given data.
     * 
     * @param year The year.
     * @param month The month.
     * @param day The day.
     * @return The {@link Date} object.
     */
    public static Date toDate(int year, int month, int day) {
        // Fields are set on a lenient calendar, so month is zero-based and a day past the month
        // end rolls into the next month; the time of day stays at the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        
        return calendar.getTime();
    }    
    
    /**
     * Convert a date ddMMyyyy to a calendar.
     * @param a_Date String date with a ddMMyyyy format
     * @return A calendar; null on error.
     */
    public static Calendar toCalendar(String a_Date) {
        Calendar calendar = null;

        // Returns null for null or any length other than 8; non-numeric slices throw
        // NumberFormatException.
        if(a_Date != null && a_Date.length() == 8) {
            // As in toTimeInMillis, the current time of day is kept.
            calendar = Calendar.getInstance();
            String temp = a_Date.substring(0, 2);
            if(temp != null && temp.length() > 0) {
                int day = Integer.parseInt(temp);
                temp = a_Date.substring(2, 4);
                if(temp != null && temp.length() > 0) {
                    int month = Integer.parseInt(temp);
                    month --;
                    temp = a_Date.substring(4);
                    if(temp != null && temp.length() > 0) {
                        int year = Integer.parseInt(temp);
                        calendar.set(year, month, day);
                    } else {
                        calendar = null;
                    }
                } else {
                    calendar = null;
                }
            } else {
                calendar = null;
            }
        }

        return calendar;
    }

    /**
     * @param a_Date A date.
     * @param a_Birthday The birthday value.
     * @return The relative day.
     */
    public static int getDiffDaysWith(long a_Date, String a_Birthday) {
        int relativeDays = 0;
		Calendar todayCal = new GregorianCalendar();
		Calendar birthdayCal = new GregorianCalendar();
        todayCal.setTimeInMillis(a_Date);
        
        birthdayCal = toCalendar(a_Birthday);
        if (birthdayCal == null) {        
        	// 500 lies outside the -365..365 range a same-year difference can take, so it cannot
        	// be mistaken for a real difference.
        	relativeDays = 500; // TODO Constant
        } else {
        	//We want to compare only days and not time.
        	//We have just to be sure about the year or we 
        	//could have some troubles with leap year when comparing with today date.
        	birthdayCal.set(Calendar.YEAR, todayCal.get(Calendar.YEAR));
        	
        	// Positive while the birthday is still ahead this year, negative once it has passed. A
        	// 29 February birthday moved into a non-leap year becomes 1 March under the lenient
        	// calendar.
        	relativeDays = getRelativeDays2(todayCal, birthdayCal);
        }
        
        return relativeDays;
    }

    /**
     * Convert a date to date in a String (yyyyMMddT).
     * @param a_Date the date to convert.
     * @return The date part of the UTC string.
     */
    public static String dateToUTCWithoutHS(Date a_Date) {
    	// The first 9 characters are yyyyMMdd plus the T, taken from the GMT form.
    	return dateToUTC(a_Date).substring(0, 9);
    }


    /**
     * Convert a date to UTC format
     * @param a_Date the date to convert
     * @return date =yyyyMMddTHHmmssZ in the GMT Timezone.
     */
    public static String dateToUTC(Date a_Date) {
        return dateToUTC(a_Date, true);
    }

    /**
     * Convert a date to date in a String (yyyyMMddTHHmmssZ).
     * 
     * @param a_Date the date to convert.
     * @param a_GmtTimezone True to use the GMT timezone.
     * @return a date =yyyyMMddTHHmmssZ in the GMT timezone if true, in the
     * default timezone either.
     */
    public static String dateToUTC(Date a_Date, boolean a_GmtTimezone) {
        Calendar cal = Calendar.getInstance();

        //Result : 16 char date
        StringBuilder result = new StringBuilder(17);

        // Order matters: index 0 is the zero-based month and gets 1 added, and the T goes after
        // index 1, the day. Every field is zero-padded to two digits.
        int[] fields = {Calendar.MONTH,
                Calendar.DAY_OF_MONTH,
                Calendar.HOUR_OF_DAY,
                Calendar.MINUTE,
                Calendar.SECOND};

        // Set the GMT timezone.
        if (a_GmtTimezone) {
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        cal.setTime(a_Date);
        // The year is not padded, so only a 4-digit year gives the 16-character form that
        // UTCToDate reads as GMT.
        result.append(Integer.toString(cal.get(Calendar.YEAR)));
        int temp;
        for (int i=0;i<fields.length;i++) {
            temp = cal.get(fields[i]);

            //Begins at january
            if (i == 0) {
                temp += 1;
            }
            String strtemp = Integer.toString(temp);
            if (strtemp.length() == 1) {
                //Complete with 0 if single
                result.append("0");
            }
            result.append(strtemp);

            if (i == 1) {
                result.append("T");
            }
        }
        //standard symbol to signify GMT time
        result.append("Z");
        // 4 year + 2 month + 2 day + T + 2 hour + 2 minute + 2 second + Z = 16 characters. The Z
        // is appended even in local-time mode, so such output is also read back as GMT unless the
        // local time is forced.
        return result.toString();
    }
    
    /**
     * Convert a long date to date in a String (yyyy-MM-ddTHH:mm:ss.SSSZ), shifted by the default timezone offset.
     * @param a_date the date to convert.
     * @return the date as a String.
     */
    public static String dateToISO(long a_date) {
    	// Subtracting the zone offset and formatting in the default zone prints the GMT wall-clock
    	// time, hence the Z. Example: at UTC+2 an instant shown locally as 14:00 is shifted back
    	// two hours and printed as 12:00.
    	int tzOffset = TimeZone.getDefault().getOffset(a_date);
    	Date d = new Date(a_date - tzOffset);
    
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss.SSS");
        
        String res = sdf.format(d) + "T" + stf.format(d) + "Z";
        
        return res;
    }
    

    /**
     * Convert a UTC format date to java date
     * @param a_sDate the UTC date
     * @return the java date
     */
    public static Date UTCToDate(String a_sDate) {
        // With these defaults a 16-character string is read as GMT and every other length as local
        // time.
        return UTCToDate(a_sDate, false, false);
    }

    /**
     * Convert a UTC format date to java date
     * 
     * Note here that default we only take care ICS format, not the 16
     * characters format, because we're using the local time and not
     * the GMT time. This can be useful to disable to take care of the
     * 'Z' at the end of the string when we give a parameter.
     * 
     * @param a_sDate the UTC date.
     * @param a_ForceGmtTime Boolean to force the gmt timezone, not using
     * the 'Z' character at the end from ICS format.
     * @param a_ForceLocalTime Boolean to force the local timezone.
     * @return the java date.
     */
    public static Date UTCToDate(String a_sDate, boolean a_ForceGmtTime, boolean a_ForceLocalTime) {

        Calendar calendar = null;
        if(a_sDate != null) {
            // && binds tighter than ||: GMT when forced, or for a 16-character string when local
            // time is not forced. If both flags are set, GMT wins.
            if (a_ForceGmtTime
                || !a_ForceLocalTime && a_sDate.length() == 16)
            {
                // If we use the ics format and we don't force the local time, using
                // the Z character at the end of the string, we use the GMT timezone.
                calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            }
            else {
                // Else the default timezone is used.
                calendar = Calendar.getInstance();
            }

            // Accepted lengths: 8 (yyyyMMdd), 15 (yyyyMMddTHHmmss), 16 (with Z) and 19, which
            // reads the time from the same positions and ignores the tail. Index 8 is skipped as
            // the separator. With 8 characters the hour, minute and second stay at the current
            // time.
            switch(a_sDate.length()) {
                case 8: // No time.

                	// Nothing to do, we keep default values.
                    break;
                case 15:
                case 16:
                case 19:
    
                	// yyyyMMddThhmmss(Z) format.
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(a_sDate.substring(9, 11)));
                    calendar.set(Calendar.MINUTE, Integer.valueOf(a_sDate.substring(11, 13)));
                    calendar.set(Calendar.SECOND, Integer.valueOf(a_sDate.substring(13, 15)));
                    break;
                default:
                	// Unknown format: the current date is returned.
                    return calendar.getTime();
            }

            // Date fields are set after the time on a lenient calendar, so an out-of-range value
            // rolls over: month 13 becomes January of the next year. Non-digits throw
            // NumberFormatException.
            calendar.set(Calendar.YEAR, Integer.valueOf(a_sDate.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.valueOf(a_sDate.substring(4, 6)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(a_sDate.substring(6, 8)));
            calendar.set(Calendar.MILLISECOND, 0);
        }
        else {
            calendar = Calendar.getInstance();
        }

        return calendar.getTime();
    }

    /**
     * Get the seconds between today and date
     * @param a_Date date in format "ddMMyyyy" (the year is ignored)
     * @return Return interval in seconds, positive is future date, negative is past date
     */
    public static long getRelativeSeconds(String a_Date){
        //Get the time of 12:00 now.
    	//GTM timezone
    	Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    	Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        
    	// The year in the string is ignored; the date is placed in the current year at 12:00:00
    	// GMT.
    	if (a_Date == null || a_Date.length() != 8) {
            throw new IllegalArgumentException();
        }
    	
        int day = Integer.parseInt(a_Date.substring(0, 2));
        int month = Integer.parseInt(a_Date.substring(2, 4));
 
        //Set now to today at noon to have a good comparison.
        now.setTimeInMillis(DateTools.onlyDay(System.currentTimeMillis()));
        date.set(now.get(Calendar.YEAR), month - 1, day, 12, 0, 0);

        // The difference keeps the 0..999 milliseconds left on date by the new calendar, while now
        // has none. Widening it by a second before truncating keeps whole days intact: the day
        // before gives -86400000+ms, which becomes -86400 seconds and -1 day, where plain
        // truncation would give -86399 and 0 days.
        long ldiff = date.getTimeInMillis() - now.getTimeInMillis();
        if (ldiff >= 0) {
        	ldiff += 1000;
        } else {
        	ldiff -= 1000;
        }

        //Standardize to seconds
        return ldiff / 1000;
    }

    /**
     * Get the days between today and date
     * @param a_Date date in format "ddMMyyyy"
     * @return Return interval in days, positive is future date, negative is past date
     */
    public static long getRelativeDays(String a_Date){
        // Truncating division: 86401 seconds is 1 day, and anything from 1 to 86399 is 0.
        return getRelativeSeconds(a_Date) / 86400;
    }

    /**
     * @param a_Date The date.
     * @return The same day at noon GMT.
     */
    private static long onlyDay(long a_Date) {
        String date = dateToUTC(new Date(a_Date));
        // The first 9 characters are yyyyMMddT, so this builds yyyyMMddT120000Z, 16 characters,
        // which UTCToDate reads as GMT with milliseconds 0.
        date = date.substring(0, 9) + "120000" + "Z";
        return UTCToDate(date).getTime();
    }

    /**
     * Remove the HHMMSS, useful for comparison.
     * 
     * @param a_Date The date.
     * @return The date without the HH:MM:SS.
     */
    public static long removeHHMMSS(long a_Date) {
    	//GTM timezone
    	Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    	Calendar cDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    	cDate.setTimeInMillis(a_Date);
        
        calendar.set(cDate.get(Calendar.YEAR), cDate.get(Calendar.MONTH), cDate.get(Calendar.DATE), 0, 0, 0);
        // The result is 00:00:00.001 GMT of the GMT day, so every instant of the same GMT day maps
        // to the same value.
        calendar.set(Calendar.MILLISECOND, 1);
        
        return calendar.getTimeInMillis();
    }

    /**
     * Get the seconds between now and startTime
     * @param a_Now Now date.
     * @param a_StartTime The start time.
     * @return Return interval in seconds.
     */
    public static long getRelativeSeconds(long a_Now, long a_StartTime){
     	long ldiff = a_Now -  a_StartTime;
        // Positive when a_Now is later. Adding a second before truncating rounds up: a difference
        // of 0 ms gives 1, 999 ms gives 1 and 1000 ms gives 2; -500 ms gives 0.
        return (ldiff + 1000) / 1000;
    }

    /**
     * Get the relative minutes between now and startTime
     * @param a_Now Now
     * @param a_StartTime Start time
     * @return Minutes between now and start time.
     */
    public static long getRelativeMinutes(long a_Now, long a_StartTime){
        // Truncating division, so 119 seconds is 1 minute; getRelativeHours truncates once more on
        // top of this.
        return getRelativeSeconds(a_Now, a_StartTime) / 60;
    }

    /**
     * Get the relative hours between now and date
     * @param a_Now Now
     * @param a_Date Date.
     * @return Hours between now and date.
     */
    public static long getRelativeHours(long a_Now, long a_Date){
        return getRelativeMinutes(a_Now, a_Date) / 60;
    }

    /**
     * @param a_Context A context.
     * @param a_StartTime The start time.
     * @return Return the relative time arround days.
     */
    public static String getRelativeTime(Context a_Context, long a_StartTime) {

    	String relativeTime;

    	long now = System.currentTimeMillis();
		
		// With the one-second rounding, anything under 59 seconds old and any future time give 0
		// minutes and take the first branch.
		long minutes = getRelativeMinutes(now, a_StartTime);
		//If minutes < 0 : a date in the future is given, so return a = prefix
		if (minutes <= 0) {
			//Just before...
			relativeTime = a_Context.getResources().getString(R.string.dateutils_datetime_prefix) + "1" + a_Context.getResources().getString(R.string.time_min_ago);
		} else if (minutes <= 1) {
			relativeTime = minutes + a_Context.getResources().getString(R.string.time_min_ago);
		} else if (minutes <= 59) {
			relativeTime = minutes + a_Context.getResources().getString(R.string.time_min_ago);
		} else if (minutes <= 119) {
			relativeTime = a_Context.getResources().getString(R.string.time_one_hour_ago);
		} else if (minutes <= 1439) {
			// 120..1439 minutes give 2..23 hours, truncated: 179 minutes shows 2 hours.
			long tmp = minutes / 60;
			relativeTime = tmp + a_Context.getResources().getString(R.string.time_hours_ago);
		} else {
            // From 1440 minutes (24 hours) the calendar-day reference is used; references in the
            // year band map to an empty string.
            relativeTime = getRelativeTimeByDayRessource(a_Context, getRelativeTimeByDay(now, a_StartTime));
		}
		
		return relativeTime;
    }

    /**
     * Compute relative days between 2 dates.
     * 
     * @param a_Now The now date.
     * @param a_Date The date to compare.
     * @return The days between dates.
     */
    private static int getRelativeDays2(Calendar a_Now, Calendar a_Date) {

    	// When the dates differ, both calendars are changed in place to noon with zero
    	// milliseconds. Days are compared in each calendar's own zone.
    	int relative = 0;

    	// Different day.
        if (a_Date.get(Calendar.YEAR) != a_Now.get(Calendar.YEAR)
            || a_Date.get(Calendar.MONTH) != a_Now.get(Calendar.MONTH)
            || a_Date.get(Calendar.DAY_OF_MONTH) != a_Now.get(Calendar.DAY_OF_MONTH))
        {

            // Put noon time before compute the days to compute precisely
            // day duration. Else with days of 23h or 25h, we can get false response.
            a_Now.set(a_Now.get(Calendar.YEAR),a_Now.get(Calendar.MONTH),a_Now.get(Calendar.DAY_OF_MONTH),12,0,0);
            a_Date.set(a_Date.get(Calendar.YEAR),a_Date.get(Calendar.MONTH),a_Date.get(Calendar.DAY_OF_MONTH),12,0,0);

            // Always set milliseconds at 0 to only take care of the date, not
            // the time.
            a_Now.set(Calendar.MILLISECOND, 0);
            a_Date.set(Calendar.MILLISECOND, 0);

            // Positive when a_Date is later than a_Now.
            relative = (int) ((a_Date.getTimeInMillis() - a_Now.getTimeInMillis()) / (1000 * 60 * 60 * 24));
        }

        return relative;
    }
    
    /**
     * Compute relative days between 2 dates.
     * @param a_Time1 Current time.
     * @param a_Time2 Time to compare.
     * @return The days between dates.
     */
    private static int getRelativeDays2(long a_Time1, long a_Time2) {

    	// Both instants are read in the default time zone.
    	Calendar now = new GregorianCalendar();
        Calendar date = new GregorianCalendar();
        date.setTimeInMillis(a_Time2);
        now.setTimeInMillis(a_Time1);

        return getRelativeDays2(now, date);
    }

    /**
     * Compute relative days between now and a past day.
     * 
     * @param a_LastTime The last time.
     * @return The days between dates.
     */
    public static int getRelativeTimeByDay(long a_LastTime) {
        // Returns the raw signed day count (negative for a past day), not a band reference like
        // the two-argument overload.
        return getRelativeDays2(System.currentTimeMillis(), a_LastTime);
    }
    
    /**
     * @param a_Time1 Time 1.
     * @param a_Time2 Time 2.
     * @return -1: future day, 0: Same day, 1-9: days, 10-19: weeks, 20-39: months, 40... : years.
     */
    public static int getRelativeTimeByDay(long a_Time1, long a_Time2) {
    	
        // -1 is kept when a_Time2 falls on a later day than a_Time1.
        int relativeReference = -1;

        int relative = getRelativeDays2(a_Time1, a_Time2);

        if (relative == 0) {
            // Today
            relativeReference = 0;
        } else if (relative < 0) {
            // We have now a positive value we translate to a rightly ressource id later.
            relative = Math.abs(relative);

            // Examples: 3 days gives 3; 29 days gives 29/7+10 = 14; 45 days gives 45/30+20 = 21;
            // 400 days gives 400/365+40 = 41. Months are 30-day blocks and years 365-day blocks.
            if (relative < 7){
            	// Days.
                relativeReference = relative + 0;
            } else if (relative < 30) {
            	// Weeks.
                relativeReference = relative / 7 + 10;
            } else if (relative < 365) {
            	// Months.
                relativeReference = relative / 30 + 20;
            } else {
            	// Years.
                relativeReference = relative / 365 + 40;
            }
        }

        return relativeReference;
    }

    /**
     * Format to : "d MMM"
     * @param a_Date the date
     * @return string representing the month
     */
    public static String getMonthString(Date a_Date) {
    	// Uses the default locale and zone: unpadded day and abbreviated month name.
    	SimpleDateFormat formatter = new SimpleDateFormat("d MMM");

    	return formatter.format(a_Date);
    }
    
    /**
     * Get the number of full years between date and now.
     * @param a_Date The date.
     * @return The years elapsed from date to today.
     */
    public static int getRelativeTimeByYear(Calendar a_Date) {

        // now is taken in a_Date's zone so that years and days are compared in the same zone.
        Calendar now = new GregorianCalendar(a_Date.getTimeZone());

        if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "getRelativeTimeByYear, in = " + a_Date.toString());

        now.setTimeInMillis(System.currentTimeMillis());

        if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "getRelativeTimeByYear, now = " + now.toString());

        int years = now.get(Calendar.YEAR) - a_Date.get(Calendar.YEAR);

        // Get the date of this year.
        Calendar date = new GregorianCalendar(a_Date.getTimeZone());

        if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "getRelativeTimeByYear, years = " + years);

        // This year's anniversary at midnight. On the day itself it equals now, so the year
        // counts; a 29 February date in a non-leap year rolls to 1 March. A future a_Date gives a
        // negative result.
        date.set(now.get(Calendar.YEAR), a_Date.get(Calendar.MONTH), a_Date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        date.set(Calendar.MILLISECOND, 0);

        // Reset time of now.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        if (AppConfig.VERBOSE) Log.v("CLONEPHONE", TAG + "getRelativeTimeByYear, out = " + date.toString());

        if (date.after(now)) {
            // Not reached yet this year.
            years--;
        }

        return years;
    }
    
    /**
     * @param a_Context A context.
     * @param a_ResId A relative reference from getRelativeTimeByDay.
     * @return The matching string for the relative day.
     */
    public static String getRelativeTimeByDayRessource(Context a_Context, int a_ResId) {
    	String relativeTimeByDay;
    	// Days called: "days ago".
    	if (a_ResId < WEEK) {
    		if(a_ResId == 0) {
    			relativeTimeByDay = a_Context.getResources().getString(R.string.dateutils_today);
    		} else if(a_ResId == 1) {
    			relativeTimeByDay = a_Context.getResources().getString(R.string.dateutils_yesterday);
    		} else {
    			relativeTimeByDay = a_ResId + a_Context.getResources().getString(R.string.dateutils_days_ago);
    		}
    	}
    	// Weeks called: "weeks ago" or "last week".
    	else if (a_ResId < MONTH) {
    		// Removing the band base leaves the count: 11 is "last week" and 13 is 3 weeks.
    		a_ResId -= 10;
    		if (a_ResId == 1) {
    			relativeTimeByDay = a_Context.getResources().getString(R.string.dateutils_last_week);
    		}
    		else {
    			relativeTimeByDay = a_ResId + a_Context.getResources().getString(R.string.dateutils_weeks_ago);
    		}
        }
    	// Months called: "months ago" or "last month".
    	else if (a_ResId < YEAR) {
    		// 21 is "last month" and 25 is 5 months.
    		a_ResId -= 20;
    		if (a_ResId == 1) {
    			relativeTimeByDay = a_Context.getResources().getString(R.string.dateutils_last_month);
    		}
    		else {
    			relativeTimeByDay = a_ResId + a_Context.getResources().getString(R.string.dateutils_months_ago);
    		}
        }
    	// Years are not displayed.
    	else {
    		// Callers receive an empty string for the year band.
    		relativeTimeByDay = "";
        }
    	
    	return relativeTimeByDay;
    }

    /**
     * @param a_Date A date.
     * @return True if date is today.
     */
    public static boolean isToday(long a_Date) {
    	return DateUtils.isToday(a_Date);
    }

    /**
     * @param date A date.
     * @return true if the date is yesterday.
     */
    public static boolean isYesterday(long date) {
    	// True when one day later falls on today's local date.
    	return DateUtils.isToday(date + DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Check if a date occurs within the past week.
     * @param date A date.
     * @return true if the date plus one week (at midnight) is after now.
     */
    public static boolean isWeek(long date) {
    	// The date plus 7 days is cut back to local midnight. Example: 6 days ago lands on
    	// tomorrow's midnight, which is after now, so true; exactly 7 days ago lands on today's
    	// midnight, so false.
    	long weekLimit = DateUtils.WEEK_IN_MILLIS;
    	Date compareDate = new Date(date + weekLimit);
    	compareDate.setHours(0);
    	compareDate.setMinutes(0);
    	compareDate.setSeconds(0);
    	Date now = new Date();

    	return compareDate.after(now);
    }
    
    /**
     * @param a_Hour The hour.
     * @param a_Minute The minute.
     * 
     * @return The date of today at the given hour and minute.
     */
    public static long tomorrow(int a_Hour, int a_Minute) {
    	Calendar now = new GregorianCalendar();
        Calendar tomorrow = new GregorianCalendar();
        now.setTimeInMillis(System.currentTimeMillis());
        tomorrow.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), a_Hour, a_Minute, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);

        return tomorrow.getTimeInMillis();
    }

    /**
     * @param a_Context A context.
     * @param a_Duration The number of seconds.
     * @return A pretty string with duration.
     */
    public static String getDuration(Context a_Context, long a_Duration) {
        // Seconds under 60 show as is; 60..119 is one minute; 120..3599 truncates to minutes (150
        // gives 2); 3600..7199 is one hour; from 7200 truncates to hours (9000 gives 2). Negative
        // values take the first branch.
        if (a_Duration < 60) {
            // normal format
            return a_Duration + a_Context.getResources().getString(R.string.time_seconds);
        } else if (a_Duration < 120) {
            // 1 minute
            return a_Context.getResources().getString(R.string.time_one_minute);
        } else if (a_Duration < 3600) {
            // plural form
            return a_Duration / 60 + a_Context.getResources().getString(R.string.time_minutes);
        } else if (a_Duration < 7200) {
            // 1 hour
            return a_Context.getResources().getString(R.string.time_one_hour);
        } else {
            // plural form
            return a_Duration / 3600 + a_Context.getResources().getString(R.string.time_hours);
        }
    }


    /**
     * @param a_Context A context.
     * @param a_Date The date (adapting for today and yesterday).
     * @return Formatted a today, yesterday and general date with short format.
     */
    public static String formatTodayYesterdayDateTime(Context a_Context, long a_Date) {
		// A zero or negative date is replaced by now, so it shows as today.
		if (a_Date <= 0) {
			a_Date = System.currentTimeMillis();
		}
        
    	String date;
		// Display time with relative date.
		if (DateTools.isToday(a_Date)) {
			// With minimum resolution 0 the span is abbreviated, e.g. "5 min. ago".
			date = DateUtils.getRelativeTimeSpanString(a_Date, new Date().getTime(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		}
		// Display the yesterday date relative date and time.
		else if (DateTools.isYesterday(a_Date)) {
			date = StringTools.capitalize(a_Context.getText(R.string.dateutils_yesterday).toString()
					+ " - "
					+ DateUtils.formatDateTime(a_Context, a_Date, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)
					+ " - " + DateUtils.formatDateTime(a_Context, a_Date, DateUtils.FORMAT_SHOW_TIME)
		        );
        }
		// Display the week date relative date and time.
		else if (DateTools.isWeek(a_Date)) {
			date = StringTools.capitalize(DateUtils.formatDateTime(a_Context, a_Date, DateUtils.FORMAT_SHOW_WEEKDAY)
					+ " - "
					+ DateUtils.formatDateTime(a_Context, a_Date, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)
					+ " - " + DateUtils.formatDateTime(a_Context, a_Date, DateUtils.FORMAT_SHOW_TIME)
		        );
        }
		// Display short date.
		else {
			date = StringTools.capitalize(DateUtils.formatDateTime(a_Context, a_Date, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        }
		
		return date;
	}

	/**
	 * @param context A context.
	 * @param birthdate The date.
	 * @return The age string.
	 */
	public static String getAgeStr(Context context, Date birthdate) {
		Calendar mBirthdayCalendar = Calendar.getInstance();
    	
    	mBirthdayCalendar.setTime(birthdate);
    	
    	final Calendar todayCal = Calendar.getInstance();
    	final int currentYear = todayCal.get(Calendar.YEAR);
    	final int yearNumber = currentYear - mBirthdayCalendar.get(Calendar.YEAR);
    	
    	final int todayDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        final int birthdayDayOfYear = mBirthdayCalendar.get(Calendar.DAY_OF_YEAR);
       
        int ageNumber = yearNumber;
        int difference = todayDayOfYear - birthdayDayOfYear;

        if(difference < 0 ) {
        	ageNumber--;
        }
        
        String ageSt = "";
        
        // Ages of 1 or less, including 0 and negatives, use the single-year string.
        if(ageNumber <= 1) {
        	ageSt = context.getResources().getString(R.string.time_one_year);
        } else {
        	ageSt = ageNumber + context.getResources().getString(R.string.time_years);
        }
    	
    	return ageSt;
	}
	
	public static boolean isValid(String year, String month, String day) {
		boolean answer = false;
	    try {
	        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	        // Non-lenient parsing rejects out-of-range fields such as month 13 or day 30 in
	        // February instead of rolling them over. A null part becomes the text "null" and fails
	        // to parse.
	        dateFormatter.setLenient(false);
	        dateFormatter.parse(year+"-"+month+"-"+day);
	        answer = true;
	    } catch(ParseException ex) {
	        // Invalid date.
	    }
	    return answer;
	}
	
	/**
     * Get current day of month
     * @return current day of month
     */
    public static int getCurrentDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get current day of week, on a scale of 1 to 7 ({@link Calendar#SUNDAY} to
     * {@link Calendar#SATURDAY})
     * @return current day of week
     */
    public static int getCurrentDayOfWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

	public static Date HTTPToDate(String c) {
		return new Date(c);
	}

    /**
     * Replace the first "ss" in the date with the ordinal suffix of the day.
     * @param a_Date A date starting with the two digits day.
     * @return The date with the ordinal suffix.
     */
    public static String format(String a_Date) {

        String result;

        // a_Date must start with two digits, or this throws. 11 to 13 take "th"; otherwise the
        // last digit decides: 1, 21 and 31 "st", 2 and 22 "nd", 3 and 23 "rd". Only the first "ss"
        // is replaced, and a string without one is returned unchanged.
        int day = Integer.parseInt(a_Date.substring(0, 2));
        if (day >= 11 && day <= 13) {
            result = a_Date.replaceFirst("ss", "th");
        } else {
            switch (day % 10) {
                case 1:
                    result = a_Date.replaceFirst("ss", "st");
                    break;
                case 2:
                    result = a_Date.replaceFirst("ss", "nd");
                    break;
                case 3:
                    result = a_Date.replaceFirst("ss", "rd");
                    break;
                default:
                    result = a_Date.replaceFirst("ss", "th");
                    break;
            }
        }

        return result;
    }

    /**
     * @param a_Context A context.
     * @param a_DateLong The date as a long.
     * @return The date as a String, with date and year.
     */
    public static String formatSimpleDate(Context a_Context, long a_DateLong) {
		return DateTools.formatSimpleDate(a_Context, a_DateLong, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}
    
    /**
     * @param a_Context A context.
     * @param a_DateLong The date as a long.
     * @param a_SimpleDateFormat The format for the date.
     * @return The formatted {@link String}.
     */
    public static String formatSimpleDate(Context a_Context, long a_DateLong, int a_SimpleDateFormat) {
        return DateUtils.formatDateTime(a_Context, a_DateLong, a_SimpleDateFormat);
    }
    
    /**
     * Get formatted date from date long, using the {@link DateFormat}.MEDIUM format.
     * @param a_Date Date as long
     * @return Formatted {@link String}
     */
    public static String getFormattedDate(long a_Date) {
        String res = "";

        if (AppConfig.DEBUG) Log.d("CLONEPHONE", "DateTools - getFormattedDate");

        // DateFormat.format accepts the boxed long as milliseconds since the epoch.
        res = DateFormat.getDateInstance(DateFormat.MEDIUM).format(a_Date);

        return res;
    }

    /**
     * Get formatted time from date long, using the {@link DateFormat}.MEDIUM format.
     * @param a_Date Date as long
     * @return Formatted {@link String}
     */
    public static String getFormattedTime(long a_Date) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", "DateTools - getFormattedTime");
        return getFormattedTime(a_Date, DateFormat.MEDIUM);
    }
    /**
     * Get formatted time from date long, using the given {@link DateFormat} style.
     * @param a_Date Date as long
     * @param a_Format The {@link DateFormat} style.
     * @return Formatted {@link String}
     */
    public static String getFormattedTime(long a_Date, int a_Format) {
        if (AppConfig.DEBUG) Log.d("CLONEPHONE", "DateTools - getFormattedTime");
        return DateFormat.getTimeInstance(a_Format).format(a_Date);
    }
    
    
    public static String getDateStringInNumbers(long a_Date) {
    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    	// Default zone; day and month are zero-padded.
    	return dateFormat.format(a_Date);
      }
    
    /**
     * @param a_Context A context.
     * @param a_Date The date (adapting for today and yesterday).
     * @return Formatted a today, yesterday and general date with short format.
     */
    public static String formatTodayYesterdayDateTimeRequired(Context a_Context, long a_Date) {
		if (a_Date <= 0) {
			a_Date = System.currentTimeMillis();
		}
        
    	String date;
		// Display time with relative date.
		if (DateTools.isToday(a_Date)) {
			date = StringTools.capitalize(a_Context.getText(R.string.dateutils_today).toString() 
			       + " at "
			       + getDateWithAMPMString(a_Date, DateUtils.formatDateTime(a_Context, a_Date, DateUtils.FORMAT_SHOW_TIME)));
			}
		// Display the yesterday date relative date and time.
		else if (DateTools.isYesterday(a_Date)) {
			date = StringTools.capitalize(a_Context.getText(R.string.dateutils_yesterday).toString() 
					+ " at "
			       + getDateWithAMPMString(a_Date, DateUtils.formatDateTime(a_Context, a_Date, DateUtils.FORMAT_SHOW_TIME)));
        }
		// Display numeric date and short time.
		else {
			date = getDateStringInNumbers(a_Date)
	                   +
			           " at "
	                   +
	                   getDateWithAMPMString(a_Date, DateUtils.formatDateTime(a_Context, a_Date, DateUtils.FORMAT_SHOW_TIME));
			
        }
		
		return date;
	}
	
	public static String getDateWithAMPMString(long a_Date , String a_DisplayDate)
	{
	    if (a_Date <= 0) {
	        a_Date = System.currentTimeMillis();
	    }
	    Calendar calendar = Calendar.getInstance();
	    Date date = new Date(a_Date);
	    calendar.setTime(date);
	    String finalDate = null;
	    // Replace a trailing AM/PM marker by an upper case one, or append it.
	    if(a_DisplayDate.substring(a_DisplayDate.length()-2 ,a_DisplayDate.length()).equalsIgnoreCase(DateUtils.getAMPMString(calendar.get(Calendar.AM_PM)))){
	        finalDate = a_DisplayDate.substring(0,a_DisplayDate.length()-2)+ " " +DateUtils.getAMPMString(calendar.get(Calendar.AM_PM)).toUpperCase();
	    }
	    else{
	        finalDate = a_DisplayDate + " " + DateUtils.getAMPMString(calendar.get(Calendar.AM_PM)).toUpperCase();
	    }
	    return finalDate;
	}
}
