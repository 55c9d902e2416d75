/*
 * Formats and parses java.util.Date values with SimpleDateFormat, mostly around the zone-less
 * pattern DATEFORMAT. The methods named for UTC set the formatter's zone to UTC, so an instant
 * maps to UTC wall-clock text and back; the others use the default zone. A new formatter is built
 * on every call, so no formatter state is shared between calls. The class also builds duration
 * strings from minutes or seconds, and an id from a user attribute plus a UTC timestamp.
 */
package general;

import exceptions.ExceptionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeFunctions {

    /**
     * A zone-less pattern with a literal 'T' and whole seconds; the zone comes from each
     * formatter's setting, not from the text.
     */
    final static String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Patterns for callers to pass as format arguments. "hh" with "aa" is the 12-hour clock with
     * an AM/PM marker, and "LLL" is the stand-alone abbreviated month name. The fields are not
     * final, so any code can reassign them.
     */
    public static class DateFormat
    {
        public static String Default  = "yyyy-MM-dd HH:mm:ss";
        public static String Date  = "yyyy-MM-dd";
        public static String DateTime  = "yyyy-MM-dd HH:mm";
        public static String Time = "hh:mm aa";
        public static String TimeSecs = "hh:mm:ss aa";
        public static String ShortDate = "dd LLL hh:mm aa";
        public static String FullDateFormatted = "dd LLL yy, hh:mm aa";
        public static String DateOnly = "dd LLL yy";
    }

    /**
     * The UTC wall-clock text is parsed back as UTC, so the Date is the current instant to the
     * second. At UTC+2, 10:00 UTC yields a Date whose local fields read 12:00.
     */
    public static Date GetUTCDateTimeAsDate() {
        return StringUTCDateToLocalDate(GetUTCDateTimeAsString());
    }

    /**
     * Returns the current instant as UTC wall-clock text in DATEFORMAT, with no zone marker and
     * whole seconds.
     */
    public static String GetUTCDateTimeAsString() {

        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(new Date());
        return utcTime;
    }

    /**
     * Returns the current time in the default zone and locale; a bad pattern gives "" silently.
     */
    public static String GetLocalDateAsString(String format)
    {
        String dateToReturn = "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            dateToReturn = sdf.format(new Date());
        }
        catch(Exception e){}

        return dateToReturn;

    }

    /**
     * Reads DATEFORMAT text in the default zone; "1900-01-01" text or a parse failure gives null.
     * Only ParseException is caught, so null text throws to the caller. parse(String) may stop
     * before the end of the text, so a trailing ".250" is ignored.
     */
    public static Date StringDateToDate(String StrDate) {

        Date dateToReturn = null;

        try {
            if (!StrDate.contains("1900-01-01"))
            {
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
            dateToReturn = dateFormat.parse(StrDate);
            }
        } catch (ParseException e) {}

        return dateToReturn;
    }

    /**
     * Works as above with the caller's pattern; an invalid pattern throws IllegalArgumentException
     * to the caller.
     */
    public static Date StringDateToDate(String StrDate, String format) {

        Date dateToReturn = null;

        try {
            if (!StrDate.contains("1900-01-01"))
            {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ROOT);
            dateToReturn = dateFormat.parse(StrDate);
            }
        } catch (ParseException e) {}

        return dateToReturn;
    }

    /**
     * Reads DATEFORMAT text as UTC. A ParseException is published and gives null.
     * GetUTCDateTimeAsDate round-trips through this method.
     */
    public static Date StringUTCDateToLocalDate(String StrDate)
    {

        Date dateToReturn = null;

        try {

            SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateToReturn = sdf.parse(StrDate);
        }
        catch (ParseException e)
        {
            ExceptionManager.Publish(e, DateTimeFunctions.class.getSimpleName(), "StringDateToLocalDate");
        }

        return dateToReturn;
    }

    /**
     * Formats epoch milliseconds in the default zone with the caller's pattern and Locale.ROOT.
     * Errors are published and give "".
     */
    public static String UTCDateToLocalDate(long milliseconds,String format)
    {
        String result = "";

        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ROOT);
            result = formatter.format(new Date(milliseconds));
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, DateTimeFunctions.class.getSimpleName(), "StringUTCDateToLocalDate");
        }

        return result;

    }

    /**
     * Formats as UTC wall-clock text in DATEFORMAT; a null argument formats the current time
     * instead.
     */
    public static String LocalDateToUTCString(Date localDate)
    {
        String result = "";

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = sdf.format(localDate != null ? localDate : new Date());
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, DateTimeFunctions.class.getSimpleName(), "LocalDateToUTCString");
        }

        return result;

    }

    /**
     * Uses the default zone and locale; a null date is published and gives "".
     */
    public static String DateToString(Date date, String format )
    {
        String result = "";

        try {

            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            result = sdf.format(date);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, DateTimeFunctions.class.getSimpleName(), "DateToString");
        }

        return result;
    }

    /**
     * A null date returns defaultValue unformatted and publishes nothing.
     */
    public static String DateToString(Date date, String format, String defaultValue )
    {
        String result = "";

        if(date == null)
            result = defaultValue;
        else {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                result = sdf.format(date);
            } catch (Exception e) {
                ExceptionManager.Publish(e, DateTimeFunctions.class.getSimpleName(), "DateToString");
            }
        }
        return result;
    }

    /**
     * Only values above 60 are split: 125 gives "2 hrs 5 mins", while 60 stays "60 mins" and
     * negatives keep the single form.
     */
    public static String MinutesToString(int minutes )
    {
        String result = "";

        try {

            if (minutes > 60) {
                int hours = minutes / 60;
                result = String.valueOf(hours) + " hrs " + String.valueOf(minutes - (hours * 60)) + " mins";
            } else {
                result = String.valueOf(minutes) + " mins";
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, DateTimeFunctions.class.getSimpleName(), "DateToString");
        }

        return result;
    }


    /**
     * Uses DATEFORMAT in the default zone, so unlike LocalDateToUTCString the text is local
     * wall-clock time.
     */
    public static String GetDateAsString(long milliseconds)
    {
        String result = "";

        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat(DATEFORMAT, Locale.ROOT);
            result = formatter.format(new Date(milliseconds));
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, DateTimeFunctions.class.getSimpleName(), "GetDateAsString");
        }

        return result;

    }

    public static String GetDateAsString(long milliseconds, String format)
    {
        String result = "";

        try
        {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ROOT);
            result = formatter.format(new Date(milliseconds));
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, DateTimeFunctions.class.getSimpleName(), "GetDateAsString");
        }

        return result;

    }


    public static String UIDFromDate()
    {
        String result = "";

        try
        {
            // "HH" is the 24-hour field, so 01:00 and 13:00 UTC format apart. The 12-digit stamp
            // plus the user id repeats for calls within the same second.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcTime = sdf.format(new Date());

             // If Registry or the attribute lookup throws, the error is published and "" is
             // returned.
             result = Registry.GetInstance().GetAttributeAsString("UserID") + utcTime;
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, DateTimeFunctions.class.getSimpleName(), "UIDFromDate");
        }

        return result;
    }


    /**
     * Returns seconds from start to end, truncated toward zero. A null argument is published and
     * gives -1, which is the same value as an end one second before the start.
     */
    public static long DateDiff(Date startDate, Date endDate)
    {
        long result = -1;

        try {
           long diffInMs = endDate.getTime() - startDate.getTime();
           result = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

        } catch (Exception e) {

            ExceptionManager.Publish(e, DateTimeFunctions.class.getSimpleName(), "DateDiff");

        }

        return result;

    }

    /**
     * Splits seconds into days, hours, minutes and a remainder, then folds days back into hours.
     * For example, 90061 gives "25h:1m:1s" with format 1 and "25h:1m" otherwise. Fields are not
     * padded.
     */
    public static String SecondsFormatter(long seconds, int format)
    {
        String result = "";

        try {

            long dd = seconds / 86400;
            long rest = seconds - dd * 86400;
            long hh = rest / 3600;
            rest = rest - hh * 3600;
            long mm = rest / 60;
            rest = rest - mm * 60;

            switch (format)
            {
                case 1:
                    result = String.valueOf(dd * 24 + hh) + "h:" + String.valueOf(mm) + "m:" + String.valueOf(rest) + "s";
                    break;

                case 2:
                    result = String.valueOf(dd * 24 + hh) + "h:" + String.valueOf(mm) + "m";
                    break;

                default:
                    result = String.valueOf(dd * 24 + hh) + "h:" + String.valueOf(mm) + "m";
                    break;
            }

        }
        catch (Exception e) {}

        return result;
    }

}
