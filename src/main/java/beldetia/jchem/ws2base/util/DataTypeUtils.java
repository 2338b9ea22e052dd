/*
 * Works out which type a text holds by trying integer, decimal, boolean and date forms in that
 * order, and converts texts to a type the caller names. getTypeResult does the detection, while
 * getValue and getValues do the conversion. Both rely on the same strict date parsing, which tries
 * three patterns.
 */
package beldetia.jchem.ws2base.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Recognises and converts the typed values written as text: integers, decimals, dates and
 * booleans.
 */
public class DataTypeUtils {

    /**
     * An optional sign and digits only; matches() requires the whole trimmed text to fit, so "12a"
     * is rejected.
     */
    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");
    /**
     * Accepts forms such as "12", "12.", "1.5" and ".5", each with an optional exponent as in
     * "1e5" or "-2.5E-3". A lone "." fails, since either side of the alternation needs a digit.
     */
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    /**
     * A pattern counts only when it consumes the entire text, so a date-only pattern cannot accept
     * a text that also carries a time.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * Values parsed from a text and their Java type; no value when the text is plain text.
     */
    public static class TypeResult<T> {
        private final Class<T> javaType;
        private final List<T> values;

        TypeResult(Class<T> javaType, List<T> values) {
            this.javaType = javaType;
            this.values = values;
        }

        public Class<T> getJavaType() {
            return javaType;
        }

        public List<T> getValues() {
            return values;
        }
    }

    /**
     * The value must not be null because it is trimmed at once. Order decides the type: "12" gives
     * Integer, "1e5" fails INTEGER and gives Double 100000.0, and "3000000000" matches INTEGER but
     * overflows, then matches DECIMAL and gives Double 3.0E9. An empty or blank text fits none of
     * the forms and ends as String.
     */
    public static TypeResult<?> getTypeResult(String value) {
        String text = value.trim();
        if (INTEGER.matcher(text).matches()) {
            try {
                return new TypeResult<Integer>(Integer.class, ImmutableList.of(Integer.valueOf(text)));
            } catch (NumberFormatException e) {
                // too large for an integer: a decimal below
            }
        }
        if (DECIMAL.matcher(text).matches()) {
            return new TypeResult<Double>(Double.class, ImmutableList.of(Double.valueOf(text)));
        }
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return new TypeResult<Boolean>(Boolean.class, ImmutableList.of(Boolean.valueOf(text)));
        }
        Date date = parseDate(text);
        if (date != null) {
            return new TypeResult<Date>(Date.class, ImmutableList.of(date));
        }
        // Plain text reports String with an empty value list, so callers see the type but no
        // parsed value.
        return new TypeResult<String>(String.class, Collections.<String>emptyList());
    }

    /**
     * Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
     * over, and the index check rejects trailing text. A new formatter is built for every attempt,
     * so no formatter instance is shared between calls.
     */
    private static Date parseDate(String text) {
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Converts a text to the given type (Integer, Long, Double, Date, Boolean or String); a text
     * that does not fit the type gives IllegalArgumentException.
     */
    public static Object getValue(String value, Class<?> type) {
        // A null value passes through for any type, and String returns the text untrimmed.
        if (value == null || String.class.equals(type)) {
            return value;
        }
        // Every other type is trimmed first, so " 42 " with Integer gives 42.
        String text = value.trim();
        if (Integer.class.equals(type)) {
            // A bad number throws NumberFormatException, which is an IllegalArgumentException, as
            // the javadoc promises.
            return Integer.valueOf(text);
        }
        if (Long.class.equals(type)) {
            return Long.valueOf(text);
        }
        if (Double.class.equals(type)) {
            return Double.valueOf(text);
        }
        if (Boolean.class.equals(type)) {
            // This branch never fails: any text other than "true" in any case gives false, so
            // "yes" gives false.
            return Boolean.valueOf(text);
        }
        // isAssignableFrom lets a Date subclass be requested, but the value returned is whatever
        // the parser produced.
        if (Date.class.isAssignableFrom(type)) {
            Date date = parseDate(text);
            if (date == null) {
                throw new IllegalArgumentException("not a date: " + value);
            }
            return date;
        }
        throw new IllegalArgumentException("unsupported type: " + type);
    }

    /**
     * Converts the values in order; the first one that does not fit throws, and the partial list
     * is dropped. Null elements stay null.
     */
    public static List<?> getValues(String[] values, Class<?> type) {
        List<Object> result = Lists.newArrayList();
        for (String value : values) {
            result.add(getValue(value, type));
        }
        return result;
    }
}
