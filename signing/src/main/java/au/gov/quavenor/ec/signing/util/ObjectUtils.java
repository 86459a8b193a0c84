package au.gov.quavenor.ec.signing.util;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.simple.parser.JSONParser;

/**
 * General object helpers: null checks, JSON parsing and date display.
 */
public class ObjectUtils {

    /**
     * Returns the value, or throws IllegalArgumentException with the given message when it is null.
     */
    public static <T> T checkNull(String message, T value) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Parses a JSON string; a parse failure becomes IllegalArgumentException, as in DtoMapper.
     */
    public static Object parse(String json) {
        try {
            return new JSONParser().parse(new StringReader(json));
        }
        catch (final Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Formats a date as dd/MM/yyyy.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    /**
     * Whole days from one date to another, negative when to is before from.
     */
    public static long dateDiff(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }
}
