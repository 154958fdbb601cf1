package com.lorlaro.atopedia.core.util;

import android.text.format.DateUtils;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AppSettings;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Manage date formatting for app
 *
 */
public class DateHelper
{
    /**
     * The locale comes from the app_locale string resource, so every formatter and symbol set in
     * this class follows the app's resource language, not the device default.
     */
    private static Locale locale = new Locale(AtopediaApplication.getInstance().getString(R.string.app_locale));
    /**
     * Read once when the class loads, so a later change to the device time zone is not seen by
     * these helpers.
     */
    private static TimeZone timeZone = TimeZone.getDefault();
    private static Calendar calendar = null;
    private static DateFormatSymbols formatSymbols = new DateFormatSymbols(locale);
    /**
     * Created with an empty pattern. Each caller applies its own pattern before formatting or
     * parsing, so the pattern left by a previous call must never be relied on.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("", locale);

    /**
     * Get current calendar with defined mobile time instance
     *
     * @return current date from now
     */
    public static Calendar getCalendar()
    {
        // One Calendar instance is shared and reset to now on every call. A caller that keeps it
        // will see its value change on the next call.
        if(!ValidationUtils.isNotEmpty(calendar))
        {
            calendar = Calendar.getInstance();
            calendar.setTimeZone(timeZone);
        }
        calendar.setTime(new Date());
        return calendar;
    }

    /**
     * Format date following string resource pattern
     *
     * @param date    date to format as string
     * @param resId   pattern in string resources
     * @return date formatted
     */
    public static String formatDateRes(Date date, int resId)
    {
        return formatDate(date, AtopediaApplication.getInstance().getString(resId));
    }

    /**
     * Format date following given pattern
     *
     * @param date  date to format
     * @param model pattern to apply
     * @return date formatted as string, empty if date is null
     */
    public static String formatDate(Date date, String model)
    {
        // A null date gives an empty string, not null.
        if(date == null)
        {
            return "";
        }
        // Symbols and time zone are set again on every call because this formatter is shared with
        // parseDate.
        formatter.setDateFormatSymbols(formatSymbols);
        formatter.setTimeZone(timeZone);
        formatter.applyPattern(model);
        return formatter.format(date);
    }

    /**
     * Format relative date based on Now (TODAY, relative days) or DD/MM/YYYY
     *
     * @param dateToFormat date to format (if null, null is returned)
     * @param baseDate     beginning date to compare (if null set Now otherwise)
     * @return date formatted
     */
    public static String formatRelativeDate(Date dateToFormat, Date baseDate)
    {
        String formatted = null;
        // A null dateToFormat returns null, not an empty string. A missing baseDate means the
        // comparison is made against now.
        if(ValidationUtils.isNotEmpty(dateToFormat))
        {
            if(!ValidationUtils.isNotEmpty(baseDate))
            {
                baseDate = new Date();
            }
            // Day resolution with numeric dates. A span the platform cannot word comes back as a
            // numeric date, which the slash test below detects.
            formatted = DateUtils.getRelativeTimeSpanString(dateToFormat.getTime(), baseDate.getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE).toString();
            // Today is judged against the device clock, not baseDate. A date on today's calendar
            // day reads as today even when another base date is given.
            if(DateUtils.isToday(dateToFormat.getTime()))
            {
                formatted = capitalizeAfterDots(AtopediaApplication.getInstance().getString(R.string.today));
            }
            else if(formatted.contains("/"))
            {
                // A numeric result is replaced by the format_date_ddmmyyyy resource pattern, so
                // the field order does not depend on the platform format.
                formatted = formatDateRes(dateToFormat, R.string.format_date_ddmmyyyy);
            }
            else
            {
                formatted = capitalizeAfterDots(formatted);
            }
        }
        return formatted;
    }

    /**
     * Return date instance from date in String in parameter
     *
     * @param date  date to parse
     * @param model pattern to follow for date parsing
     * @return date instance
     */
    public static Date parseDate(String date, String model)
    {
        Date parsed = null;
        // Null or empty text or pattern returns null without touching the shared formatter.
        if(ValidationUtils.isNotEmpty(date) && ValidationUtils.isNotEmpty(model))
        {
            formatter.setDateFormatSymbols(formatSymbols);
            formatter.setTimeZone(timeZone);
            formatter.applyPattern(model);
            try
            {
                // A parse failure is only logged and null is returned, so callers must handle
                // null.
                parsed = formatter.parse(date);
            }
            catch(Exception e)
            {
                AppUtils.logException(e);
            }
        }
        return parsed;
    }

    /**
     * Parse server date (GMT, english) to local date
     *
     * @param dateToParse date to parse in string
     * @return date instance
     */
    public static Date parseServerDate(String dateToParse)
    {
        if(!ValidationUtils.isNotEmpty(dateToParse))
        {
            return null;
        }
        Date parsedDate = null;
        // Server dates are read as GMT with English month and day names, whatever the app locale.
        // A fresh formatter per call leaves the shared one untouched.
        TimeZone srvTimeZone = TimeZone.getTimeZone("GMT");
        DateFormatSymbols srvFormatSymbols = new DateFormatSymbols(Locale.ENGLISH);
        SimpleDateFormat srvFormatter = new SimpleDateFormat("", Locale.ENGLISH);
        srvFormatter.setDateFormatSymbols(srvFormatSymbols);
        srvFormatter.setTimeZone(srvTimeZone);
        srvFormatter.applyPattern(AtopediaApplication.getInstance().getString(R.string.format_date_server));
        try
        {
            parsedDate = srvFormatter.parse(dateToParse);
        }
        catch(Exception e)
        {
            AppUtils.logException(e);
        }
        return parsedDate;
    }

    /**
     * Return the value stored for the key, or the key itself if none is found
     *
     * @param key key to look up
     * @return stored value or key
     */
    public static String getLocalizedString(String key)
    {
        // Falls back to the key itself when the map is absent, lacks the key, or holds an empty
        // value for it.
        String localizedString = key;
        if(ValidationUtils.isNotEmpty(AppSettings.translation) && AppSettings.translation.has(localizedString))
        {
            String val = AppSettings.translation.optString(key);
            if(ValidationUtils.isNotEmpty(val))
            {
                localizedString = val;
            }
        }
        return localizedString;
    }

    /**
     * Transform all first characters after dot to uppercase character
     *
     * @param desc the text to transform
     */
    public static String capitalizeAfterDots(String desc)
    {
        String newDescription = desc;
        if(ValidationUtils.isNotEmpty(newDescription) && !ValidationUtils.isEmpty(desc))
        {
            // Example: "ok.fine" becomes "Ok.fine" here and "Ok.Fine" after the dot scan.
            String firstLetter = newDescription.substring(0, 1);
            newDescription = firstLetter.toUpperCase() + newDescription.substring(1);
            if(newDescription.contains("."))
            {
                int lastDot = 0;
                while(newDescription.indexOf(".", lastDot) != -1)
                {
                    lastDot = newDescription.indexOf(".", lastDot);
                    if(lastDot + 1 < newDescription.length())
                    {
                        String letterAfterDot = newDescription.substring(lastDot + 1, lastDot + 2);
                        newDescription = newDescription.substring(0, lastDot + 1) + letterAfterDot.toUpperCase() + newDescription.substring(lastDot + 2);
                    }
                    // Stepping past the dot keeps the next search from finding the same dot again.
                    lastDot++;
                }
            }
        }
        return newDescription;
    }

    /**
     * Transform all first characters after space to uppercase character
     *
     * @param desc the text to transform
     */
    public static String capitalizeWords(String desc)
    {
        String newDescription = desc;
        if(ValidationUtils.isNotEmpty(newDescription) && !ValidationUtils.isEmpty(desc))
        {
            // Example: "hello world" becomes "Hello World".
            String firstLetter = newDescription.substring(0, 1);
            newDescription = firstLetter.toUpperCase() + newDescription.substring(1);
            if(newDescription.contains(" "))
            {
                int lastSpace = 0;
                while(newDescription.indexOf(" ", lastSpace) != -1)
                {
                    lastSpace = newDescription.indexOf(" ", lastSpace);
                    // A trailing space has no following character, so only the index moves on.
                    if(lastSpace + 1 < newDescription.length())
                    {
                        String letterAfterSpace = newDescription.substring(lastSpace + 1, lastSpace + 2);
                        newDescription = newDescription.substring(0, lastSpace + 1) + letterAfterSpace.toUpperCase() + newDescription.substring(lastSpace + 2);
                    }
                    lastSpace++;
                }
            }
        }
        return newDescription;
    }
}
