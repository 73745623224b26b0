package work.stanton.mcheyne;

import java.time.LocalDate;
import java.util.Locale;

/**
 * The M'Cheyne plan is keyed to day-of-year in a non-leap year; Feb 29 maps
 * to day 0. Dates are ISO "yyyy-MM-dd" strings.
 */
public class Plan {

    /** Day-of-year 1..365 against the non-leap year (Feb 29 -> 0). */
    public static int day(LocalDate d) {
        if (d.getMonthValue() == 2 && d.getDayOfMonth() == 29) return 0; // Feb 29, leap years only
        // 2025 is not a leap year, so every year maps alike. Mar 1 2024 gives 60, the same as Mar
        // 1 2025, not 61.
        return LocalDate.of(2025, d.getMonthValue(), d.getDayOfMonth()).getDayOfYear();
    }

    public static String key(LocalDate d) { return d.toString(); }

    public static LocalDate parse(String iso) { return LocalDate.parse(iso); }

    public static String today() { return LocalDate.now().toString(); }

    public static String pretty(LocalDate d) {
        return d.format(java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault()));
    }
}
