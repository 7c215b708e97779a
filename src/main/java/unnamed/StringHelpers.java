/*
 * Stateless static helpers for building strings and builders, two small arithmetic formulas,
 * reading a list from its end, null checks, and passing a built message with an exception to
 * L.error. Helpers that start from new StringBuilder(prefix) throw NullPointerException on a null
 * prefix, while + and append turn null into the text null.
 */
package unnamed;

import androidx.fragment.app.Fragment;

import com.velrino.VPN.Constants;
import com.velrino.VPN.Logging.L;

import java.io.File;
import java.util.List;

public abstract class StringHelpers {
    /**
     * Result is sin(angle) * scale + offset, with angle in radians; angle = π/2, scale = 3,
     * offset = 1 gives 4.
     */
    public static double sineScaleOffset(double angle, double scale, double offset) {
        return (Math.sin(angle) * scale) + offset;
    }

    /**
     * Result is (value - origin) * scale + offset; value = 5, origin = 1, scale = 2, offset = 3
     * gives 11.
     */
    public static float scaledOffsetFloat(float value, float origin, float scale, float offset) {
        return ((value - origin) * scale) + offset;
    }

    /**
     * fromEnd counts back from the end, with 1 meaning the last element; 0 or more than the size
     * throws IndexOutOfBoundsException.
     */
    public static Object getFromEnd(int fromEnd, List list) {
        return list.get(list.size() - fromEnd);
    }


    /**
     * append(Object) goes through String.valueOf, so a null file becomes the word null between
     * prefix and suffix.
     */
    public static String concatFile(File file, String prefix, String suffix) {
        return new StringBuilder(prefix).append(file).append(suffix).toString();
    }

    public static String concatInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    /**
     * Unlike the builder-based helpers, + accepts a null first argument and turns it into the text
     * null, so null and x give nullx.
     */
    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * The caller's builder is changed in place and still holds a and b after the String is
     * returned.
     */
    public static String appendTwo(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /**
     * Value 7 with prefix [ and suffix ] gives a builder holding [7].
     */
    public static StringBuilder newBuilderWithInt(int value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilderAppendLast(CharSequence first, CharSequence second, CharSequence third, CharSequence fourth, CharSequence fifth) {
        return new StringBuilder().append(fifth);
    }



    /**
     * Starting from an empty builder means a null text is appended as null instead of throwing,
     * unlike the three-argument overload.
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder newBuilderPair(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder newBuilder(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }


    /**
     * name() gives the enum constant's declared name, whatever toString returns; the caller's
     * builder keeps the appended name.
     */
    public static void appendAndLog(Constants.vpnServiceState state, StringBuilder sb, Exception exc) {
        L.error(sb.append(state.name()).toString(), exc);
    }

    /**
     * getClass() on a null reference throws NullPointerException, so the checks run in order and
     * stop at the first null argument.
     */
    public static void requireNonNullAll(CharSequence first, CharSequence second, CharSequence third) {
        first.getClass();
        second.getClass();
        third.getClass();
    }

    public static void logError(StringBuilder sb, String text, Exception exc) {
        L.error(sb.append(text).toString(), exc);
    }

    /**
     * Gives the same result as concat(first, second) for non-null input, but a null firstString
     * throws NullPointerException here.
     */
    public static String concatStrings(String firstString, String secondString) {
        return new StringBuilder(firstString).append(secondString).toString();
    }
}
