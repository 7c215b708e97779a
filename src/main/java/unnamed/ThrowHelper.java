package unnamed;

// Shared throw helpers
public final class ThrowHelper {
    // "Start (start) is more than end (end)"
    public static void throwStartAfterEnd(int start, int end) {
        // Every helper here is declared void but always throws, so a caller still needs its own
        // return or throw after the call. Example: start 5, end 3 gives "Start (5) is more than
        // end (3)".
        throw new IllegalArgumentException(
                new StringBuilder("Start (").append(start).append(") is more than end (").append(end).append(")").toString());
    }

    // Throw IllegalArgumentException with toString() as message
    public static void throwIllegalArgument(Object arg) {
        // A null arg throws NullPointerException from toString() instead of the intended
        // exception.
        throw new IllegalArgumentException(arg.toString());
    }

    // ClassCastException with arg1.toString() + arg2 as message
    public static void throwClassCast(Object arg1, Object arg2) {
        // Only arg1 is dereferenced; a null arg2 is appended as "null".
        throw new ClassCastException(new StringBuilder().append(arg1.toString()).append(arg2).toString());
    }

    // Three-part IllegalStateException message with a cause
    public static void throwIllegalStateWithCause(Object arg1, Object arg2, Object arg3, Throwable cause) {
        // StringBuilder.append writes null arguments as "null", so the message is still built; the
        // cause is kept for the stack trace.
        String msg = new StringBuilder().append(arg1).append(arg2).append(arg3).toString();
        throw new IllegalStateException(msg, cause);
    }

    // "prefix" + int + arg1 message for IllegalArgumentException
    public static void throwIllegalArgumentWithInt(Object arg1, String prefix, int value) {
        // The message order is prefix, then value, then arg1, not the parameter order. Example:
        // prefix "Index ", value 7, arg1 " out of range" gives "Index 7 out of range".
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).append(arg1).toString());
    }

    // "prefix" + arg1 + arg2 pattern used in IllegalStateException
    public static void throwIllegalStateWithValues(Object arg1, String prefix, Object arg2) {
        throw new IllegalStateException(new StringBuilder(prefix).append(arg1).append(arg2).toString());
    }

    // Throw IllegalArgumentException with direct String message
    public static void throwIllegalArgumentMessage(String msg) {
        throw new IllegalArgumentException(msg);
    }

    // "prefix" + float + suffix message for IllegalArgumentException
    public static void throwIllegalArgumentWithFloat(String prefix, float value, Object suffix) {
        throw new IllegalArgumentException(
                new StringBuilder(prefix).append(value).append(suffix).toString());
    }

    // Build "prefix width x height" message then throw IllegalArgumentException
    public static void throwIllegalArgumentWithSize(String prefix, int width, int height) {
        // Example: prefix "Bad size ", width 640, height 480 gives "Bad size 640x480".
        throw new IllegalArgumentException(
                new StringBuilder(prefix).append(width).append('x').append(height).toString());
    }

    // "prefix" + value + arg1 + value2 + arg2 + value3 message for IndexOutOfBoundsException
    public static void throwIndexOutOfBounds(String prefix, int value, Object arg1, int value2, Object arg2, int value3) {
        // Numbers and separators alternate, so the separators carry their own spacing: "Index ",
        // 9, " not in [", 0, ", ", 5 gives "Index 9 not in [0, 5".
        String msg = new StringBuilder(prefix)
                .append(value).append(arg1)
                .append(value2).append(arg2)
                .append(value3).toString();
        throw new IndexOutOfBoundsException(msg);
    }

    // "prefix" + arg1 pattern used in IllegalStateException
    public static void throwIllegalStateWithValue(String prefix, Object arg1) {
        String msg = new StringBuilder(prefix).append(arg1).toString();
        throw new IllegalStateException(msg);
    }

    // "prefix" + arg1 message for a RuntimeException with cause
    public static void throwRuntimeWithCause(String prefix, Object arg1, Throwable cause) {
        throw new RuntimeException(new StringBuilder(prefix).append(arg1).toString(), cause);
    }

    // Throw new RuntimeException with given message and cause
    public static void throwRuntimeWithMessageCause(String msg, Throwable cause) {
        throw new RuntimeException(msg, cause);
    }

    // Throw IllegalArgumentException with "prefix" + arg1 + arg2 message
    public static void throwIllegalArgumentWithObjects(Object arg1, String prefix, Object arg2) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(arg1).append(arg2).toString());
    }

    // Throw IllegalStateException with a direct String message
    public static void throwIllegalStateMessage(String msg) {
        throw new IllegalStateException(msg);
    }

    // Throw RuntimeException with a concatenated message — prefix + arg1 pattern
    public static void throwRuntimeWithValue(String prefix, Object arg1) {
        throw new RuntimeException(new StringBuilder(prefix).append(arg1).toString());
    }

    // Throw IllegalArgumentException with "prefix" + arg1 message
    public static void throwIllegalArgumentWithValue(String prefix, Object arg1) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(arg1).toString());
    }
}
