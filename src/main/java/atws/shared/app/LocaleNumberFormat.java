/*
 * Replaces the global NumberFormatter with one that parses and formats through LocaleConfig for
 * the given locale string; install() sets it as the shared instance.
 */
package atws.shared.app;

import utils.LocaleConfig;
import utils.NumberFormatter;

import java.text.ParseException;

/**
 * Custom locale aware number parser and formatter.
 */
public class LocaleNumberFormat extends NumberFormatter {
  public static void install() {
    setInstance(new LocaleNumberFormat());
  }

  @Override
  public double parse2(String locale, String str) throws ParseException {
    return LocaleConfig.forLocale(locale).parse(str).doubleValue();
  }

  @Override
  public String format2(String locale, double value) {
    return LocaleConfig.forLocale(locale).format(value);
  }
}
