/*
 * Static helpers that check user input (email lists, passwords, bank routing numbers, URLs), turn
 * strings into values and back (booleans, numbers, dates, currency, HTML text) and map the app's
 * enums to and from localized resource strings. The class holds no state, so its methods can be
 * called in any order. Each enum pair reads the same resource array, and its string index must
 * match the enum in both directions. Most methods catch their own failures and return a default
 * such as an empty string, zero, null or a fallback enum value instead of throwing.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.evremex.systems.rentcafe.resident.adcp.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Formatter {

    public static boolean isValidEmails (final CharSequence target) {
        // comma separated email strings are allowed.
        if (target.toString().contains(",")) {
            String[] emailArray = target.toString().split(",");
            for (String emailAdd : emailArray) {
                if (Formatter.isValidEmail(emailAdd.trim()) == false) return false;
            }
            return true;
        } else {
            return Formatter.isValidEmail(target);
        }
    }

    /**
     * Empty input is rejected before matching, and the platform email pattern must match the whole
     * sequence, not just part of it.
     */
    public static boolean isValidEmail (final CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    
    /**
     * Needs at least 10 characters, with at least one digit, one lowercase letter, one uppercase
     * letter and one listed symbol, and every character must come from the allowed set. Null or
     * empty input returns false without running the pattern.
     */
    public static boolean isValidPassword(final String pword) {
        if (pword != null && pword.length() > 0){
            return Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[`~!@#$%^&*+'\"=._?|:;, \\\\/\\-\\(\\)\\[\\]\\{\\}<>])([a-zA-Z0-9`~!@#$%^&*+'\"=._?|:;, \\\\/\\-\\(\\)\\[\\]\\{\\}<>]){10,}$")
                    .matcher(pword).matches();
        } else {
            return false;
        }
    }

    /**
     * Needs exactly nine ASCII digits, so every getNumericValue call below yields 0 to 9.
     */
    public static boolean isValidRoutingNumber(final String routing) {
        if (routing != null && routing.length() == 9 && routing.matches("[0-9]+")) {
            // validation (9 digits with a checksum value can only be divided by 10 without remainder)
            // weights: 3, 7, 1, 3, 7, 1, 3, 7, 1
            long total = Character.getNumericValue(routing.charAt(0)) * 3 + Character.getNumericValue(routing.charAt(1)) * 7 + Character.getNumericValue(routing.charAt(2)) +
                        Character.getNumericValue(routing.charAt(3)) * 3 + Character.getNumericValue(routing.charAt(4)) * 7 + Character.getNumericValue(routing.charAt(5)) +
                        Character.getNumericValue(routing.charAt(6)) * 3 + Character.getNumericValue(routing.charAt(7)) * 7 + Character.getNumericValue(routing.charAt(8));
            // Example: 011000015 gives 0*3 + 1*7 + 1 + 0*3 + 0*7 + 0 + 0*3 + 1*7 + 5 = 20, which
            // is divisible by 10, so it passes.
            return total % 10 == 0;
        }
        return false;
    }

    /**
     * Returns the input as is when the platform already accepts it as a URL.
     */
    static String validateUrl(final String orig) {
        String ret = orig;
        if (!URLUtil.isValidUrl(ret)) {
            // A string that already has a scheme but still fails the check cannot be repaired by
            // adding one, so it becomes empty.
            if (ret.startsWith("http://") || ret.startsWith("https://")) {
                ret = "";
            } else {
                ret = "http://" + ret;
            }
        }
        return ret;
    }

    public static String stripHtml(String html) {
        // API 24 and later need a mode flag. Legacy mode keeps the older single-argument parsing,
        // so the output is the same on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(html).toString();
        }
    }

    /**
     * Builds "City, ST 12345". For example ("Springfield", "IL", "62701") gives "Springfield, IL
     * 62701", and if state and zip are both empty, only the city is returned with no comma.
     */
    public static String buildAddressCityLine(final String city, final String state, final String zipCode) {
        StringBuilder builder = new StringBuilder(city);
        if (state.length() > 0 || zipCode.length() > 0) {
            builder.append(", ");
        }
        builder.append(state);
        if (zipCode.length() > 0) {
            builder.append(" ");
        }
        builder.append(zipCode);
        return builder.toString();
    }

    public static int fromDipToPixel(final Context context, int dp) {
        if (context == null) {
            return 0;
        } else {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10dp at
            // density 2.75 gives 27.5 + 0.5 = 28.
            return (int)(dp * scale + 0.5F);
        }
    }

    // use a bullet point to separate custom narrative text
    public static String formatCustomNarrative(final String text) {
        // Null is treated as empty, and empty text gets no bullet, so callers can join several
        // narratives without stray markers.
        String str = (text == null ? "" : text);
        if (str.length() > 0) {
            // The two trailing newlines leave a blank line before the next bulleted block.
            str = "\u2022 " + text + "\n\n";
        }
        return str;
    }

    /**
     * Title-cases each space-separated word, upper-casing the first letter and lower-casing the
     * rest: "hELLO wORLD" becomes "Hello World". Null returns an empty string.
     */
    public static String capitalizeFirstLetter(final String sentence) {
        String ret = sentence;
        if (ret == null) {
            ret = "";
        } else {
            try {
                // Splitting on a single space makes an empty word for each extra space, and that
                // word adds only a space, so runs of spaces inside the text are kept.
                String[] words = ret.split(" ");
                StringBuilder sb = new StringBuilder();
                for (String word : words) {
                    String first = "";
                    String others = "";
                    if (word.length() > 0) {
                        first = word.substring(0, 1).toUpperCase();
                        if (word.length() > 1 && word.substring(1) != null) {
                            others = word.substring(1).toLowerCase();
                        }
                    }
                    sb.append(first).append(others).append(" ");
                }
                ret = sb.toString();
            } catch (Exception ex) {
                if (ret == null) ret = "";
            }
        }
        // The trim removes the space added after the last word, and any leading spaces as well.
        return (ret == null ? "" : ret.trim());
    }

    /**
     * "true" or "yes" in any case gives true, and so does any whole number other than zero ("2" is
     * true, "0" is false). Null, empty and other text such as "1.0" give false.
     */
    public static boolean fromStringToBoolean(final String flag) {
        if (flag == null || flag.length() == 0) {
            return false;
        }
        boolean ret = flag.compareToIgnoreCase("true") == 0 || flag.compareToIgnoreCase("yes") == 0;
        if (!ret) {
            try {
                // The NumberFormatException from non-integer text is ignored, so ret stays false.
                ret = Integer.parseInt(flag) != 0;
            } catch (Exception ex) {

            }
        }
        return ret;
    }

    /**
     * Uses the default locale's pattern and symbols, grouping included: 1234.5 with min and max of
     * 2 gives "1,234.50" in a US-style locale. An empty string is returned if formatting throws.
     */
    public static String fromDoubleToString(final double number, final int minFractionDigits, final int maxFractionDigits) {
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(minFractionDigits);
        df.setMaximumFractionDigits(maxFractionDigits);
        String ret = "";
        try {
            ret = df.format(number);
        } catch (NumberFormatException ex) {
        }
        return ret;
    }

    public static double fromStringToDouble(String amount) {
        if (amount != null) {
            // Example: "$1,234.50" becomes "1234.50" and parses to 1234.5.
            amount = amount.replaceAll("[^\\d.-]", "");     // use regex to remove anything that is not digit/number dot or minus sign
            // Text with no digits, such as "N/A", becomes "0" here and gives 0.0 without an
            // exception.
            amount = (amount.length() == 0 ? "0" : amount); // set to zero if empty after using reg ex
            try {
                return Double.parseDouble(amount);
            } catch (Throwable t) {
                // Leftovers that still do not parse, such as "1.2.3" or "-", are logged, and the
                // method falls through to 0.0.
                Common.logException(t);
            }
        }
        return 0.0;

    }

    /**
     * Reports day-first ordering by checking whether the device's short date pattern starts with
     * 'd', as in "dd/MM/yyyy". The cast expects the platform to return a SimpleDateFormat.
     */
    public static boolean useDMYForDateFormat(final Context context) {
        boolean isDMY = false;
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);
        String pattern = sdf.toLocalizedPattern();
        if (pattern != null && pattern.length() > 0) {
            isDMY = pattern.startsWith("d");
        }
        return isDMY;
    }

    /**
     * Accepts days 1 to 31 and adds the suffix stored at index day - 1, so the date_ordinal array
     * needs at least 31 entries. Days out of range return an empty string.
     */
    public static String getOrdinalNumberForDateOfMonth(final Context context, final int dayOfMonth) {
        String ret = "";
        if (dayOfMonth > 0 && dayOfMonth < 32) {
            String[] numbers = context.getResources().getStringArray(R.array.date_ordinal);
            ret = dayOfMonth + numbers[dayOfMonth - 1];
        }
        return ret;
    }

    // 0 = sunday, 1 = monday ... 6 = saturday etc
    public static int getDayOfWeekIndex(final String dayOfWeek) {
        int ret = -1;
        if (dayOfWeek != null && dayOfWeek.length() > 0) {
            if (dayOfWeek.toLowerCase().startsWith("mon")) {
                ret = 1;
            } else if (dayOfWeek.toLowerCase().startsWith("tue")) {
                ret = 2;
            } else if (dayOfWeek.toLowerCase().startsWith("wed")) {
                ret = 3;
            } else if (dayOfWeek.toLowerCase().startsWith("thu")) {
                ret = 4;
            } else if (dayOfWeek.toLowerCase().startsWith("fri")) {
                ret = 5;
            } else if (dayOfWeek.toLowerCase().startsWith("sat")) {
                ret = 6;
            } else if (dayOfWeek.toLowerCase().startsWith("sun")) {
                ret = 0;
            }

        }
        return ret;
    }

    /**
     * Takes the 0-based index from getDayOfWeekIndex, with Sunday at 0. A value of 7 passes the
     * range check but matches no case, so it returns an empty string like any other value out of
     * range.
     */
    public static String getDayOfWeekString(final Context context, final int dayOfWeek) {
        String dow = "";
        if (context == null) return dow;

        if (dayOfWeek >= 0 && dayOfWeek < 8) {
            switch(dayOfWeek) {
                case 0:
                    try {
                        dow = context.getString(R.string.day_of_week_full_sunday);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        dow = context.getString(R.string.day_of_week_full_monday);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        dow = context.getString(R.string.day_of_week_full_tuesday);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        dow = context.getString(R.string.day_of_week_full_wednesday);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        dow = context.getString(R.string.day_of_week_full_thursday);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        dow = context.getString(R.string.day_of_week_full_friday);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        dow = context.getString(R.string.day_of_week_full_saturday);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
        return dow;
    }

    /**
     * The month is 1-based (1 = first month), so a value from Calendar.MONTH, which is 0-based,
     * needs 1 added before it is passed in.
     */
    public static String getMonthString(final Context context, final int month) {
        String ret = "";
        if (context == null || context.getResources() == null || month <= 0 || month > 12) {
            return ret;
        }
        int idx = month - 1;
        String[] months = context.getResources().getStringArray(R.array.month_of_year);
        try {
            // Guards against a month_of_year array with fewer than twelve entries and returns an
            // empty string in that case.
            if (months.length > 0 && months.length > idx) {
                ret = months[idx];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Changes and returns the same Calendar instance, so the caller's object loses its time of
     * day. HOUR and AM_PM are cleared along with HOUR_OF_DAY so the 12-hour fields cannot bring an
     * afternoon time back when the Calendar recomputes its fields.
     */
    public static Calendar removeTimeInDate(final Calendar cal) {
        if (cal != null) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.AM_PM, Calendar.AM);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
        return cal;
    }

    /**
     * Returns the device's short date pattern in standard pattern letters (toPattern, not the
     * localized form used by useDMYForDateFormat), or an empty string if it cannot be read.
     */
    public static String getLocalizedDatePattern(final Context context) {
        String ret = "";
        try {
            java.text.DateFormat df = DateFormat.getDateFormat(context.getApplicationContext());
            if (df instanceof SimpleDateFormat) {
                ret = ((SimpleDateFormat) df).toPattern();
            }
        } catch (Throwable t) {
            Common.logException(t);
        }

        return ret;
    }

    /**
     * Formats with the default locale, using "M/d/yyyy" when no pattern is given. A null time zone
     * leaves the formatter on the device default. A null calendar or a formatting failure returns
     * an empty string.
     */
    public static String fromCalendarToString(final Calendar calendar, final String pattern, final TimeZone timeZone) {
        if (calendar == null) return "";
        String patt = "M/d/yyyy";
        if (pattern != null && pattern.length() > 0) {
            patt = pattern;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(patt, Locale.getDefault());
        if (timeZone != null) {
            sdf.setTimeZone(timeZone);
        }

        String dateStr = "";
        try {
            dateStr = sdf.format(calendar.getTime());
        } catch (Exception ex) { }

        return dateStr;
    }


    public static String fromCalendarToString(final Calendar calendar, final String pattern) {
        return fromCalendarToString(calendar, pattern, null);
    }

    /**
     * Parses with Locale.US so that month and day names in the pattern are read as English
     * whatever the device locale. Empty input, a parse failure, or null input (its
     * NullPointerException is caught by the outer handler) all return null.
     */
    public static Calendar fromStringToCalendar(final String stringToBeFormatted, final String pattern, TimeZone tz) {
        Calendar cal = null;
        try {
            if (stringToBeFormatted.length() <= 0) return cal;
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            if (tz != null) {
                sdf.setTimeZone(tz);
            }
            try {
                // The Calendar takes the parsed instant but keeps the device's default time zone,
                // even when tz was used for parsing.
                Calendar parsed = Calendar.getInstance();
                parsed.setTime(sdf.parse(stringToBeFormatted));
                cal = parsed;
            } catch (Exception ex) { }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cal;
    }

    /**
     * Builds a formatter for the default locale's currency style with at most two fraction digits.
     * A null or empty code becomes USD, and "euro" in any case becomes EUR.
     */
    public static NumberFormat getCurrencyFormatter(String currCode) {
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setMaximumFractionDigits(2);
        if (currCode == null || currCode.isEmpty()) {
            currCode = "USD";
        } else if (currCode.equalsIgnoreCase("euro")) {
            currCode = "EUR";
        }

        Currency currency;
        try {
            currency = Currency.getInstance(currCode.toUpperCase());
        } catch (Exception ex) {
            Common.logException(ex);
            // An unknown currency code is logged and falls back to US dollars instead of failing.
            currency = Currency.getInstance(Locale.US);
        }
        formatter.setCurrency(currency);
        return formatter;
    }

    /**
     * The profile_preferred_method_of_contact array is read by position: 0 None, 1 Call, 2 Text, 3
     * Email. fromStringToMethodOfContact reads the same positions, so reordering the array changes
     * both directions. A null context returns an empty string.
     */
    public static String fromMethodOfContactToString(final Context context, final Common.ProfilePreferredMethodOfContact preferred) {
        String ret = "";
        if (context != null) {
            String[] arr = context.getResources().getStringArray(R.array.profile_preferred_method_of_contact);
            switch (preferred) {
                case Email:
                    ret = arr[3];
                    break;
                case Text:
                    ret = arr[2];
                    break;
                case Call:
                    ret = arr[1];
                    break;
                case None:
                default:
                    ret = arr[0];
                    break;
            }
        }
        return ret;
    }

    /**
     * Trims the text and then needs an exact, case-sensitive match with a localized array entry.
     * No match, entry 0, empty input or any exception gives None.
     */
    public static Common.ProfilePreferredMethodOfContact fromStringToMethodOfContact(final Context context, String method) {
        Common.ProfilePreferredMethodOfContact ret = Common.ProfilePreferredMethodOfContact.None;
        if (method != null && method.length() > 0) {
            try {
                method = method.trim();
                List<String> list = Arrays.asList(context.getResources().getStringArray(R.array.profile_preferred_method_of_contact));
                switch (list.indexOf(method)) {
                    case 1:
                        ret = Common.ProfilePreferredMethodOfContact.Call;
                        break;
                    case 2:
                        ret = Common.ProfilePreferredMethodOfContact.Text;
                        break;
                    case 3:
                        ret = Common.ProfilePreferredMethodOfContact.Email;
                        break;
                    case 0:
                    case -1:
                    default:
                        ret = Common.ProfilePreferredMethodOfContact.None;
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The profile_utility_billing_statement_type array is read by position: 0 Unknown, 1 Paper, 2
     * eBillAndPaper, 3 eBill. fromStringToUBStatementType relies on the same order.
     */
    public static String fromUBStatementTypeToString(final Context context, final Common.ProfileUBStatementType statementType) {
        String ret = "";
        if (context != null) {
            String[] arr = context.getResources().getStringArray(R.array.profile_utility_billing_statement_type);
            switch (statementType) {
                case eBill:
                    ret = arr[3];
                    break;
                case eBillAndPaper:
                    ret = arr[2];
                    break;
                case Paper:
                    ret = arr[1];
                    break;
                case Unknown:
                default:
                    ret = arr[0];
                    break;
            }
        }
        return ret;
    }

    /**
     * Trims the text and then needs an exact, case-sensitive match. No match, entry 0 or a failure
     * gives Unknown.
     */
    public static Common.ProfileUBStatementType fromStringToUBStatementType(final Context context, String statementType) {
        Common.ProfileUBStatementType ret = Common.ProfileUBStatementType.Unknown;
        if (statementType != null && statementType.length() > 0) {
            try {
                statementType = statementType.trim();
                List<String> list = Arrays.asList(context.getResources().getStringArray(R.array.profile_utility_billing_statement_type));
                switch (list.indexOf(statementType)) {
                    case 1:
                        ret = Common.ProfileUBStatementType.Paper;
                        break;
                    case 2:
                        ret = Common.ProfileUBStatementType.eBillAndPaper;
                        break;
                    case 3:
                        ret = Common.ProfileUBStatementType.eBill;
                        break;
                    case 0:
                    case -1:
                    default:
                        ret = Common.ProfileUBStatementType.Unknown;
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The day_of_week_full array starts on Monday (Monday at 0, Sunday at 6), unlike
     * getDayOfWeekIndex, which puts Sunday at 0. A null context returns an empty string.
     */
    public static String fromDayOfWeekToString(final Context context, final Common.DayOfWeek dow) {
        if (context == null) return "";

        String[] arr = context.getResources().getStringArray(R.array.day_of_week_full);
        switch (dow) {
            case Monday:
                return arr[0];
            case Tuesday:
                return arr[1];
            case Wednesday:
                return arr[2];
            case Thursday:
                return arr[3];
            case Friday:
                return arr[4];
            case Saturday:
                return arr[5];
            case Sunday:
                return arr[6];
        }
        return "";
    }

    /**
     * Trims the text and then matches it exactly against day_of_week_full. Text that matches
     * nothing, and a failure such as a null context, leave the default Sunday.
     */
    public static Common.DayOfWeek fromStringToDayOfWeek(final Context context, String day) {
        Common.DayOfWeek ret = Common.DayOfWeek.Sunday;
        if (day != null && day.length() > 0) {
            try {
                day = day.trim();
                List<String> list = Arrays.asList(context.getResources().getStringArray(R.array.day_of_week_full));
                switch (list.indexOf(day)) {
                    case 0:
                        ret = Common.DayOfWeek.Monday;
                        break;
                    case 1:
                        ret = Common.DayOfWeek.Tuesday;
                        break;
                    case 2:
                        ret = Common.DayOfWeek.Wednesday;
                        break;
                    case 3:
                        ret = Common.DayOfWeek.Thursday;
                        break;
                    case 4:
                        ret = Common.DayOfWeek.Friday;
                        break;
                    case 5:
                        ret = Common.DayOfWeek.Saturday;
                        break;
                    case 6:
                        ret = Common.DayOfWeek.Sunday;
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns the localized label for each schedule type, or an empty string when the context is
     * null.
     */
    public static String fromSmartHomeThermostatScheduleTypeToString(final Context context, final Common.SmartHomeThermostatScheduleType type) {
        if (context == null) return "";

        switch (type) {
            case Wake:
                return context.getString(R.string.iot_thermostat_schedule_type_wake);
            case Leave:
                return context.getString(R.string.iot_thermostat_schedule_type_leave);
            case Return:
                return context.getString(R.string.iot_thermostat_schedule_type_return);
            case Sleep:
                return context.getString(R.string.iot_thermostat_schedule_type_sleep);
            default:
                return "";
        }
    }

    /**
     * Compares case-insensitively with the localized Leave, Return and Sleep labels. Everything
     * else, including the Wake label, empty text and failures, gives Wake.
     */
    public static Common.SmartHomeThermostatScheduleType fromStringToSmartHomeThermostatScheduleType(final Context context, String type) {
        Common.SmartHomeThermostatScheduleType ret = Common.SmartHomeThermostatScheduleType.Wake;
        if (type != null && type.length() > 0) {
            try {
                type = type.trim();
                if (type.equalsIgnoreCase(context.getString(R.string.iot_thermostat_schedule_type_leave))) {
                    ret = Common.SmartHomeThermostatScheduleType.Leave;
                } else if (type.equalsIgnoreCase(context.getString(R.string.iot_thermostat_schedule_type_return))) {
                    ret = Common.SmartHomeThermostatScheduleType.Return;
                } else if (type.equalsIgnoreCase(context.getString(R.string.iot_thermostat_schedule_type_sleep))) {
                    ret = Common.SmartHomeThermostatScheduleType.Sleep;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return ret;
    }

    /**
     * Uses F = 1.8 * C + 32, so 21 degrees C gives 69.8 degrees F.
     */
    public static double fromCelsiusToFahrenheit(final double celsius) {
        return ((1.8d * celsius) + 32);
    }
}
