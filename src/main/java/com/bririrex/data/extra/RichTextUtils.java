/*
 * Formats a price held in hundredths as a yuan string, so 1234 becomes ￥12.34.
 */
package com.bririrex.data.extra;

import java.util.Locale;

public class RichTextUtils {
    public static String generatePriceString(long price) {
        return String.format(Locale.CHINA, "￥%d.%02d", price / 100, price % 100);
    }
}
