/*
 * Holds shared DateFormat and NumberFormat instances, each created once in the default locale when
 * the class loads. Locale changes after loading are not reflected.
 */
package app.util2;

import java.text.DateFormat;
import java.text.NumberFormat;

/**
 * Collection of {@link java.text.DateFormat} and {@link java.text.NumberFormat} instances being reused in the
 * application.
 */
public abstract class DateFormats {

  /**
   * Despite the name, the date part is SHORT; only the time part is MEDIUM.
   */
  public static final DateFormat dateTimeMedium = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

  public static final DateFormat dateTimeShort = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  public static final DateFormat shortDate = DateFormat.getDateInstance (DateFormat.SHORT);

  public static final DateFormat mediumDate = DateFormat.getDateInstance (DateFormat.MEDIUM);

  public static final DateFormat fullDate = DateFormat.getDateInstance (DateFormat.FULL);
  
  public static final DateFormat shortTime = DateFormat.getTimeInstance(DateFormat.SHORT);

  public static final DateFormat mediumTime = DateFormat.getTimeInstance(DateFormat.MEDIUM);
  /**
   * Number format with at most four fraction digits.
   */
  public static final NumberFormat decimalFormat = createDecimalFormat();

  /**
   * Uses the default-locale number format with fraction digits capped at four, so 3.14159 is
   * formatted as 3.1416.
   */
  private static NumberFormat createDecimalFormat () {
    NumberFormat format = NumberFormat.getInstance();
    format.setMaximumFractionDigits(4);
    return format;
  }
}
