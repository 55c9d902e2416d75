/*
 * Converts between date-time text and Calendar objects, shifting wall-clock fields by the device's
 * current UTC offset, and formats calendars back to zero-padded "yyyy-MM-dd HH:mm:ss" text. The
 * parsing methods split text on 'T' or a space, then on '-' and ':', and drop any fraction of a
 * second. The formatting methods read calendar fields one at a time. GetOffSetTime feeds the two
 * private helpers that split the offset into hours, minutes and seconds, and each shifting method
 * uses all three. Most failures go to ExceptionManager.Publish with the class and method name, and
 * the method then usually returns its starting value. The last four methods use SimpleDateFormat
 * instead and drop errors silently.
 */
package general;

import exceptions.ExceptionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateManagement {
    /**
     * Unit selectors for GetDateDiff's returnFormat; any other number leaves the result in
     * milliseconds.
     */
    public static final int DAYS = 0;
    public static final int HOURS = 1;
    public static final int MINUTES = 2;
    public static final int SECONDS = 3;

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", or the same with 'T', with an optional ".fraction" dropped. It
     * returns a Calendar whose fields are the parsed ones plus the current offset. Null input
     * returns null.
     */
    public static Calendar GetLocalDate(String utcDate)
    {
        Calendar localDate = null;

        try{

            if(utcDate != null) {
                String data[] = null, date[], time[];
                String time2;

                // With neither 'T' nor a space the split yields one part, so data[1] throws and
                // the result stays null after publishing.
                if (utcDate.contains("T")) data = utcDate.split("T");
                else data = utcDate.split(" ");

                date = data[0].split("-");
                time = data[1].split(":");

                // Keeps only the whole seconds, so "30.250" becomes "30".
                if (time[2].split("\\.").length > 1)
                    time2 = time[2].split("\\.")[0];
                else
                    time2 = time[2];

                // With offset +5.5, utc is 5 and minutes is 30, so 10:15:30 becomes 15:45:30. The
                // lenient calendar rolls overflow over, so 22:00 plus 5 hours becomes 03:00 of the
                // next day.
                double offSetTime = DateManagement.GetOffSetTime();
                int minutes = DateManagement.GetMinutesFromOffSetTime(offSetTime) ;
                int seconds = DateManagement.GetSecondsFromOffSetTime(offSetTime);
                int utc = (int)offSetTime;

                // The calendar starts at the current time, so if a field below fails to parse it
                // is returned unchanged. set leaves MILLISECOND at its current value.
                localDate = GregorianCalendar.getInstance();
                localDate.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
                        Integer.parseInt(date[2]),Integer.parseInt(time[0]) + utc ,
                        Integer.parseInt(time[1]) + minutes, Integer.parseInt(time2) + seconds);

            }
        }
        catch(Exception e)
        {
            ExceptionManager.Publish(e, "DateManagement","GetLocalDate");
        }

        return localDate;
    }

    /**
     * Returns the calendar's fields shifted back by the current offset, as zero-padded "yyyy-MM-dd
     * HH:mm:ss". This is the reverse of GetLocalDate's shift. The argument is cloned, and null
     * input is published and gives "".
     */
    public static String GetUtcDate(Calendar calendar1)
    {
        String utcDate = "";

        try
        {
            Calendar calendar = (Calendar) calendar1.clone();
            double offSetTime = DateManagement.GetOffSetTime();
            int minutes = DateManagement.GetMinutesFromOffSetTime(offSetTime) ;
            int seconds = DateManagement.GetSecondsFromOffSetTime(offSetTime);
            int utcConvention = (int)offSetTime;

            // Negates the parts so that they subtract the offset: +5.5 yields -5 and -30. For zero
            // or negative whole hours, abs turns -3.5 (-3 and -30) into +3 and +30.
            if(utcConvention > 0){
                utcConvention *= -1;
                minutes*= -1;
                seconds*= -1;
            }else {
                utcConvention = Math.abs(utcConvention);
                minutes = Math.abs(minutes);
                seconds = Math.abs(seconds);
            }

            calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + utcConvention);
            calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + minutes);
            calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) + seconds);

            // Each field below 10 gets a leading "0", so month index 2 prints as "03" and 7
            // seconds as "07".
            utcDate  = ""+calendar.get(Calendar.YEAR)+"-"+((calendar.get(Calendar.MONTH)+1  > 9)?(calendar.get(Calendar.MONTH)+1):
                    ("0"+(calendar.get(Calendar.MONTH)+1)))+"-"+((calendar.get(Calendar.DAY_OF_MONTH) > 9)? calendar.get(Calendar.DAY_OF_MONTH):
                    ("0"+calendar.get(Calendar.DAY_OF_MONTH)))
                    +" "+((calendar.get(Calendar.HOUR_OF_DAY) > 9)?calendar.get(Calendar.HOUR_OF_DAY):("0"+calendar.get(Calendar.HOUR_OF_DAY)))
                    +":"+((calendar.get(Calendar.MINUTE) > 9)?calendar.get(Calendar.MINUTE):("0"+calendar.get(Calendar.MINUTE)))
                    +":"+((calendar.get(Calendar.SECOND) > 9)?calendar.get(Calendar.SECOND):("0"+calendar.get(Calendar.SECOND)));

        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateManagement","GetUtcDate");
        }

        return utcDate;

    }

    private static double GetOffSetTime()
    {
        // The offset keeps its fraction of an hour, so +5:30 (19,800,000 ms) gives 5.5. The
        // current time is read so that daylight saving in effect now is included.
        return (GregorianCalendar.getInstance().getTimeZone().getOffset(GregorianCalendar.getInstance().getTimeInMillis())/1000.0/60/60);
    }

    /**
     * Returns the minutes part of the offset with its sign: 5.5 gives 0.5 × 60 = 30, and -3.5
     * gives -30. When the whole-hour part is 0, as for 0 or +0.5, the remainder by zero is NaN,
     * which casts to 0.
     */
    private static int GetMinutesFromOffSetTime(double offSetTime)
    {
        int utc = (int)offSetTime;
        double partTime = offSetTime % utc;
        return (int)(partTime*60);

    }

    /**
     * The cast applies to the remainder before the multiply. A value's remainder by its own whole
     * part is below one in size, so it truncates to 0. For 5.5, minutes is 30.0 and 30.0 % 30 is
     * 0; a zero divisor gives NaN, which also casts to 0.
     */
    private static int GetSecondsFromOffSetTime(double offSetTime)
    {
        double minutes = (offSetTime % ((int)offSetTime)) * 60;
        double partTime2 = minutes % ((int)minutes);
        return (int)partTime2*60;
    }

    /**
     * Applies the same shift as GetUtcDate but returns the shifted clone instead of text. The
     * clone is made before the try, so null input throws to the caller instead of being published.
     */
    public static Calendar GetUtcDate2(Calendar calendar1)
    {
        Calendar calendar = (Calendar) calendar1.clone();

        try
        {
            double offSetTime = DateManagement.GetOffSetTime();
            int minutes = DateManagement.GetMinutesFromOffSetTime(offSetTime);
            int seconds = DateManagement.GetSecondsFromOffSetTime(offSetTime);
            int utcConvention = (int)offSetTime;

            if(utcConvention > 0){
                utcConvention *= -1;
                minutes*= -1;
                seconds*= -1;
            }
            else
                {
                utcConvention = Math.abs(utcConvention);
                minutes = Math.abs(minutes);
                seconds = Math.abs(seconds);
            }

            // The hour is set first and each later get reads the normalised calendar, so a minute
            // overflow from the offset still carries into the hour.
            calendar.set(Calendar.HOUR_OF_DAY,calendar.get(Calendar.HOUR_OF_DAY) + utcConvention);
            calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + minutes);
            calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) + seconds);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateManagement","GetUtcDate2");
        }

        return calendar;

    }


    /**
     * Formats the calendar's own fields, with no zone shift, as zero-padded "yyyy-MM-dd HH:mm:ss".
     * Null input is published and gives "".
     */
    public static String GetDate(Calendar calendar)
    {
        String date = "";

        try
        {
            date= ""+calendar.get(Calendar.YEAR)+"-"+
                    (((calendar.get(Calendar.MONTH)+1) > 9)?(calendar.get(Calendar.MONTH)+1):("0"+(calendar.get(Calendar.MONTH)+1)))+"-"+
                    ((calendar.get(Calendar.DAY_OF_MONTH) > 9)?calendar.get(Calendar.DAY_OF_MONTH):("0"+calendar.get(Calendar.DAY_OF_MONTH)))
                    +" "+((calendar.get(Calendar.HOUR_OF_DAY) > 9)?calendar.get(Calendar.HOUR_OF_DAY):("0"+calendar.get(Calendar.HOUR_OF_DAY)))
                    +":"+((calendar.get(Calendar.MINUTE) > 9)?calendar.get(Calendar.MINUTE):("0"+calendar.get(Calendar.MINUTE)))
                    +":"+((calendar.get(Calendar.SECOND) > 9)?calendar.get(Calendar.SECOND):("0"+calendar.get(Calendar.SECOND)));


        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateManagement","GetDate");
        }

        return date;

    }

    /**
     * Gives the same output as GetDate(Calendar); its errors are published under the name
     * "GetDate".
     */
    public static String GetDateN(Calendar calendar)
    {
        String date = "";

        try
        {
            date= ""+calendar.get(Calendar.YEAR)+"-"+
                    (((calendar.get(Calendar.MONTH)+1) > 9)?(calendar.get(Calendar.MONTH)+1):("0"+(calendar.get(Calendar.MONTH)+1)))+"-"+
                    ((calendar.get(Calendar.DAY_OF_MONTH) > 9)?calendar.get(Calendar.DAY_OF_MONTH):("0"+calendar.get(Calendar.DAY_OF_MONTH)))
                    +" "+((calendar.get(Calendar.HOUR_OF_DAY) > 9)?calendar.get(Calendar.HOUR_OF_DAY):("0"+calendar.get(Calendar.HOUR_OF_DAY)))
                    +":"+((calendar.get(Calendar.MINUTE) > 9)?calendar.get(Calendar.MINUTE):("0"+calendar.get(Calendar.MINUTE)))
                    +":"+((calendar.get(Calendar.SECOND) > 9)?calendar.get(Calendar.SECOND):("0"+calendar.get(Calendar.SECOND)));


        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateManagement","GetDate");
        }

        return date;

    }

    /**
     * Minutes are not padded, so 13:05 gives "1:5 PM" on the 12-hour clock and "13:5" otherwise.
     * HOUR is 0 at noon and at midnight, and that case prints as 12.
     */
    public static String GetTime(Calendar calendar, boolean twelveHoursClock)
    {
        String time = "";

        try {
            if(twelveHoursClock)
                time = (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR)) + ":" + calendar.get(Calendar.MINUTE) + " " + ((calendar.get(Calendar.HOUR_OF_DAY) > 11) ? "PM" : "AM");
            else
                time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);

        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateManagement","GetTime");
        }

        return time;
    }


    /**
     * Returns seconds from the epoch to the date, truncated toward zero, as a GetDateDiff from a
     * calendar set to 0 ms. Null gives 0.
     */
    public static long GetTime(Calendar date)
    {
        long time = 0;

        try {

            Calendar init = GregorianCalendar.getInstance();
            init.setTimeInMillis(0);
            time = DateManagement.GetDateDiff(init,date,DateManagement.SECONDS);
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateManagement","GetTime - Seconds");
        }

        return time;
    }

    /**
     * Returns end minus start in the unit chosen by returnFormat, using long division that
     * truncates toward zero: 36 hours in DAYS gives 1, and -36 hours gives -1. Either argument
     * null gives 0.
     */
    public static long GetDateDiff(Calendar dateInit, Calendar dateEnd, int returnFormat)
    {
        long diff = 0 ;

        if(dateInit != null && dateEnd != null)
        {
            try {
                long milis1 = dateInit.getTimeInMillis();
                long milis2 = dateEnd.getTimeInMillis();

                diff = milis2 - milis1;

                switch (returnFormat) {

                    case DAYS:
                        diff = diff / (24 * 60 * 60 * 1000);
                        break;

                    case HOURS:
                        diff = diff / (60 * 60 * 1000);
                        break;

                    case MINUTES:
                        diff = diff / (60 * 1000);
                        break;

                    case SECONDS:
                        diff = diff / (1000);
                        break;
                }
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e, "DateManagement","GetDateDiff");
            }
        }

        return diff;
    }


    /**
     * Joins year, month and day with no padding or separators, so month 3, day 7 gives the year
     * followed by "37".
     */
    public static String GetDateFormat(Calendar date)
    {
        String formatDate = "";

        try
        {
            formatDate = ""+date.get(Calendar.YEAR)+""+(date.get(Calendar.MONTH)+1)+""+date.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e)
        {
            ExceptionManager.Publish(e, "DateManagement","GetDateFormat");
        }

        return formatDate;
    }

    /**
     * Parses the same text as GetLocalDate but keeps the fields as local time, with no offset
     * shift. Null gives null and "" gives the current time.
     */
    public static Calendar GetDate(String date1)
    {
        Calendar localDate = null;

        if(date1 != null)
        {
            try {
            if(!date1.equals("")) {
                String data[] = null, date[], time[];
                String time2;

                if (date1.contains("T")) data = date1.split("T");
                else data = date1.split(" ");

                date = data[0].split("-");
                time = data[1].split(":");


                // The calendar is created before the seconds are split. A missing seconds field or
                // a bad number therefore returns this current-time calendar, while text that lacks
                // the time part fails earlier and leaves null.
                localDate = GregorianCalendar.getInstance();

                if(time[2].split("\\.").length > 1)
                    time2 = time[2].split("\\.")[0];
                else
                    time2 = time[2];

                localDate.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
                        Integer.parseInt(date[2]), Integer.parseInt(time[0]),
                        Integer.parseInt(time[1]), Integer.parseInt(time2));

                }else
                    localDate = GregorianCalendar.getInstance();


            }
            catch(Exception e)
            {
                ExceptionManager.Publish(e, "DateManagement","GetDate");
            }
        }

        return localDate;
    }

    /**
     * Same parsing and results as GetDate(String); its errors are also published as "GetDate".
     */
    public static Calendar GetDateN(String date1)
    {
        Calendar localDate = null;

        if(date1 != null)
        {
            try {
            if(!date1.equals("")) {
                String data[] = null, date[], time[];
                String time2;

                if (date1.contains("T")) data = date1.split("T");
                else data = date1.split(" ");

                date = data[0].split("-");
                time = data[1].split(":");


                localDate = GregorianCalendar.getInstance();

                if(time[2].split("\\.").length > 1)
                    time2 = time[2].split("\\.")[0];
                else
                    time2 = time[2];

                localDate.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
                        Integer.parseInt(date[2]), Integer.parseInt(time[0]),
                        Integer.parseInt(time[1]), Integer.parseInt(time2));

                }else
                    localDate = GregorianCalendar.getInstance();


            }
            catch(Exception e)
            {
                ExceptionManager.Publish(e, "DateManagement","GetDate");
            }
        }

        return localDate;
    }


    /**
     * Parses text with inputFormat in Locale.ROOT and re-renders it with outputFormat in the
     * default locale. Text containing "1900-01-01" is not parsed and gives "". Null text, a bad
     * pattern or a parse failure also give "", and nothing is published.
     */
    public static String GetFormattedDateAsString(String strDate, String inputFormat, String outputFormat)
    {
        String result = "";

        try {
            if (!strDate.contains("1900-01-01")) {

                SimpleDateFormat sdf = new SimpleDateFormat(inputFormat, Locale.ROOT);
                Date d = sdf.parse(strDate);

                SimpleDateFormat sdf1 = new SimpleDateFormat(outputFormat, Locale.getDefault());
                result = sdf1.format(d);
            }
        }
        catch (Exception e){}

        return result;
    }

    /**
     * Parses with inputFormat in the default time zone. Text containing "1900-01-01" and any
     * failure give null, without publishing.
     */
    public static Date ConvertToDate(String strDate, String inputFormat)
    {
        Date d = null;

        try {
            if (!strDate.contains("1900-01-01")) {

                SimpleDateFormat sdf = new SimpleDateFormat(inputFormat, Locale.ROOT);
                d = sdf.parse(strDate);
            }
        }
        catch (Exception e){}

        return d;
    }

    /**
     * Reads the text as UTC wall-clock time, so the returned Date is that instant: 10:00 UTC shows
     * as 12:00 when formatted at UTC+2. The null cases match ConvertToDate.
     */
    public static Date ConvertUtcToLocal(String utcDate, String inputFormat)
    {
        Date d = null;

        try {
            if (!utcDate.contains("1900-01-01")) {
                SimpleDateFormat sdf = new SimpleDateFormat(inputFormat, Locale.ROOT);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                d = sdf.parse(utcDate);
            }
        }
        catch (Exception e){}

        return d;
    }

    /**
     * Formats in the default zone and locale; a null date or a bad pattern gives "" silently.
     */
    public static String ConvertToString(Date d, String outputFormat)
    {
        String result = "";

        try {

            SimpleDateFormat sdf1 = new SimpleDateFormat(outputFormat, Locale.getDefault());
            result = sdf1.format(d);

        }
        catch (Exception e){}

        return result;
    }



}
