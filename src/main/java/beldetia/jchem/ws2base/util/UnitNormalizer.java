package beldetia.jchem.ws2base.util;

import java.util.Locale;

/**
 * Formats quantities with the unit that suits their size.
 */
public class UnitNormalizer {

    public interface ValueFormatter {
        String getFormattedValue(long value);
    }

    private static final String[] FILE_SIZE_UNITS = {"B", "KiB", "MiB", "GiB", "TiB"};

    /**
     * Byte counts in binary units, e.g. 1048576 gives "1 MiB" and 1536 gives "1.5 KiB".
     */
    public static final ValueFormatter FILE_SIZE_FORMATTER = new ValueFormatter() {
        @Override
        public String getFormattedValue(long value) {
            double size = value;
            int unit = 0;
            // Stops at TiB, so larger sizes stay in TiB. Math.abs scales negative sizes the same
            // way.
            while (Math.abs(size) >= 1024 && unit < FILE_SIZE_UNITS.length - 1) {
                size /= 1024;
                unit++;
            }
            // Whole numbers print without decimals; others round to one decimal with a dot in any
            // locale. For example, 1500 gives "1.5 KiB" and 1048575 gives "1024.0 KiB".
            String number = size == Math.rint(size) ? String.valueOf((long) size) : String.format(Locale.ROOT, "%.1f", size);
            return number + " " + FILE_SIZE_UNITS[unit];
        }
    };
}
