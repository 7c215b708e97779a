package unnamed;

import androidx.fragment.app.Fragment;

import com.velrino.VPN.Constants;
import com.velrino.VPN.Logging.L;

import java.io.File;
import java.util.List;

public abstract class StringHelpers {
    /**
     * Result is sin(d) * d2 + d3, with d in radians; d = π/2, d2 = 3, d3 = 1 gives 4.
     */
    public static double sineScaleOffset(double d, double d2, double d3) {
        return (Math.sin(d) * d2) + d3;
    }

    /**
     * Result is (f - f2) * f3 + f4; f = 5, f2 = 1, f3 = 2, f4 = 3 gives 11.
     */
    public static float scaledOffsetFloat(float f, float f2, float f3, float f4) {
        return ((f - f2) * f3) + f4;
    }

    /**
     * i counts back from the end, with 1 meaning the last element; i = 0 or i above size throws
     * IndexOutOfBoundsException.
     */
    public static Object getFromEnd(int i, List list) {
        return list.get(list.size() - i);
    }


    public static String concatFile(File file, String str, String str2) {
        return new StringBuilder(str).append(file).append(str2).toString();
    }

    public static String concatInt(String str, int i) {
        return new StringBuilder(str).append(i).toString();
    }

    public static String concatFragment(String str, Fragment fragment, String str2) {
        return new StringBuilder(str).append(fragment).append(str2).toString();
    }

    public static String concat(String str, String str2) {
        return str + str2;
    }

    public static String concat3(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3).toString();
    }

    public static String appendTwo(StringBuilder sb, String a, String b) {
        String result = sb.append(a).append(b).toString();
        return result;
    }

    public static StringBuilder newBuilderWithInt(int i, String str, String str2) {
        return new StringBuilder(str).append(i).append(str2);
    }

    /**
     * Only the fifth argument reaches the builder; the first four are not read.
     */
    public static StringBuilder newBuilderAppendLast(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, CharSequence charSequence4, CharSequence charSequence5) {
        return new StringBuilder().append(charSequence5);
    }



    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderPair(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder newBuilder(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }


    /**
     * sb already holds the message prefix; the state's enum name is appended before logging.
     */
    public static void appendAndLog(Constants.vpnServiceState vpnservicestate, StringBuilder sb, Exception exc) {
        L.error(sb.append(vpnservicestate.name()).toString(), exc);
    }

    /**
     * getClass() throws NullPointerException on a null argument, checking the three in order and
     * stopping at the first null.
     */
    public static void requireNonNullAll(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3) {
        charSequence.getClass();
        charSequence2.getClass();
        charSequence3.getClass();
    }

    public static void logError(StringBuilder sb, String str, Exception exc) {
        L.error(sb.append(str).toString(), exc);
    }

    public static String concatStrings(String firstString, String secondString) {
        return new StringBuilder(firstString).append(secondString).toString();
    }
}
