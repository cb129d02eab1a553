/*
 * Parses a decimal string into a double and rejects NaN or infinite results with
 * IllegalArgumentException.
 */
package de.solvaro;

/**
 * Utility class.
 */
public class Utils {

    public static double parseDouble(final String value) {
        double d = Double.valueOf(value);

        if (!Double.isNaN(d) && !Double.isInfinite(d)) {
            return d;
        }
        else {
            throw new IllegalArgumentException("Can not parse double from " + value);
        }
    }

}
