package unnamed;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.output.AbstractByteArrayOutputStream;

// Shared throw helpers; some throw checked IOExceptions without declaring them
public final class ErrorThrower implements IOFunction, AbstractByteArrayOutputStream.InputStreamConstructor {
    // IOException with direct String value as message, thrown undeclared
    public static void throwIoException(String msg) {
        // Throwing inside try only to catch it and pass it through rethrow lets this checked
        // IOException leave a method with no throws clause.
        try {
            throw new IOException(msg);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // Concatenate "prefix" + int into IllegalStateException pattern
    public static void throwIllegalStateWithInt(String prefix, int value) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }

    // IndexOutOfBoundsException with int start, arg1, int end pattern
    public static void throwIndexOutOfBoundsWithValues(String prefix, int start, Object arg1, int end) {
        String msg = new StringBuilder(prefix).append(start).append(arg1).append(end).toString();
        throw new IndexOutOfBoundsException(msg);
    }

    // Concatenate "prefix" + arg1 into IllegalArgumentException pattern
    public static void throwIllegalArgumentWithValue(String prefix, Object arg1) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(arg1).toString());
    }

    // IOException with message from arg1,arg2,arg3,arg4 concatenated
    public static void throwIoExceptionWithValues(String prefix, Object arg1, Object arg2, Object arg3, Object arg4) throws IOException {
        // Unlike the undeclared IOException helpers, this one declares throws IOException, so
        // callers must handle it.
        throw new IOException(new StringBuilder(prefix).append(arg1).append(arg2).append(arg3).append(arg4).toString());
    }

    // UnsupportedOperationException with direct String value
    public static void throwUnsupported(String msg) {
        throw new UnsupportedOperationException(msg);
    }

    // IOException with "prefix" + arg1 pattern, thrown undeclared
    public static void throwIoExceptionWithValue(String prefix, Object arg1) {
        try {
            throw new IOException(new StringBuilder(prefix).append(arg1).toString());
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // FileNotFoundException with "prefix" + arg1 pattern
    public static void throwFileNotFound(String prefix, Object arg1) throws FileNotFoundException {
        throw new FileNotFoundException(new StringBuilder(prefix).append(arg1).toString());
    }

    // Throw IllegalStateException with concatenated prefix + value pattern
    public static void throwIllegalStateWithValue(String prefix, Object arg1) {
        throw new IllegalStateException(new StringBuilder(prefix).append(arg1).toString());
    }

    // Throw IllegalArgumentException with concatenated prefix + arg1 message
    public static void throwIllegalArgumentWithKey(String prefix, Object arg1) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(arg1).toString());
    }

    // IllegalStateException with "prefix" + arg1 message
    public static void throwIllegalStateWithText(String prefix, Object arg1) {
        String msg = new StringBuilder(prefix).append(arg1).toString().toString();
        throw new IllegalStateException(msg);
    }

    // Throw IllegalArgumentException with no message
    public static void throwEmptyIllegalArgument() {
        throw new IllegalArgumentException();
    }

    // EOFException for length to read
    public static void throwEofLengthMismatch(int length, int actual) throws EOFException {
        // Example: length 10, actual 4 gives "Length to read: 10 actual: 4".
        throw new EOFException(new StringBuilder("Length to read: ").append(length).append(" actual: ").append(actual).toString());
    }

    // ArithmeticException when long byte count exceeds int range
    public static void throwByteCountTooLarge(long count) {
        // For a count beyond int range, such as 3000000000, the message reads "The byte count
        // 3000000000 is too large to be converted to an int".
        throw new ArithmeticException(new StringBuilder("The byte count ").append(count).append(" is too large to be converted to an int").toString());
    }

    // IllegalStateException with "prefix" + fragment.toString() + fixed suffix
    public static void throwFragmentAlreadyAttached(Fragment fragment, String prefix) {
        // Calls toString() on fragment, so a null fragment throws NullPointerException instead.
        throw new IllegalStateException(new StringBuilder(prefix).append(fragment.toString()).append(" is already attached to a FragmentManager.").toString());
    }

    // Cannot find wrapper for + value + seems like it - throw IllegalStateException
    public static void throwMissingAdapterWrapper(Object arg1, Object arg2) {
        throw new IllegalStateException(
                new StringBuilder("Cannot find wrapper for ").append(arg1).append(", seems like it is not bound by this adapter: ").append(arg2).toString());
    }

    // "prefix" based IllegalArgumentException pattern
    public static void throwIllegalArgumentPair(Object arg2, String prefix, Object arg1) {
        // The first parameter is appended right after prefix: prefix "Bad ", arg2 "x", arg1 "!"
        // gives "Bad x!".
        throw new IllegalArgumentException(new StringBuilder(prefix).append(arg2).append(arg1).toString());
    }

    // Throw standard RuntimeException with message
    public static void throwRuntime(String msg) {
        throw new RuntimeException(msg);
    }

    // "prefix" + int — throw IllegalArgumentException pattern
    public static void throwIllegalArgumentWithInt(String prefix, int value) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).toString());
    }

    // "prefix" + int + arg1 + int — throw IllegalArgumentException pattern
    public static void throwIllegalArgumentWithValues(String prefix, int start, Object arg1, int end) {
        String msg = new StringBuilder(prefix).append(start).append(arg1).append(end).toString();
        throw new IllegalArgumentException(msg);
    }

    // "prefix" + long — throw IllegalArgumentException pattern
    public static void throwIllegalArgumentWithLong(String prefix, long value) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).toString());
    }

    // EOFException with long length mismatch
    public static void throwEofWithLongs(String prefix, long length, long actual) throws EOFException {
        // Only " actual: " is fixed, so prefix must carry the leading text: prefix "Length to
        // read: ", 10, 4 gives "Length to read: 10 actual: 4".
        throw new EOFException(new StringBuilder(prefix).append(length).append(" actual: ").append(actual).toString());
    }

    // IOException with "prefix + arg1" message, thrown undeclared
    public static void throwWrappedIoException(String prefix, Object arg1) {
        try {
            String msg = new StringBuilder(prefix).append(arg1).toString();
            throw new IOException(msg);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // "prefix" + arg1 + arg2 + arg3 — throw IllegalArgumentException pattern
    public static void throwIllegalArgumentWithThree(String prefix, Object arg1, Object arg2, Object arg3) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(arg1).append(arg2).append(arg3).toString());
    }

    // Concatenated: prefix + 4 args — throw IllegalStateException pattern
    public static void throwIllegalStateWithFour(String prefix, Object arg1, Object arg2, Object arg3, Object arg4) {
        String msg = new StringBuilder(prefix).append(arg1).append(arg2).append(arg3).append(arg4).toString();
        throw new IllegalStateException(msg);
    }

    // Append index to builder, get string, create IndexOutOfBoundsException
    public static void throwIndexOutOfBoundsAppended(StringBuilder builder, int index) {
        // Appends to the caller's builder, so the builder still holds the index after the throw.
        builder.append(index);
        String msg = builder.toString();
        throw new IndexOutOfBoundsException(msg);
    }

    // Simple arg1 + arg2 concatenation for IllegalArgumentException
    public static void throwIllegalArgumentWithPair(Object arg1, Object arg2) {
        String msg = new StringBuilder().append(arg1).append(arg2).toString();
        throw new IllegalArgumentException(msg);
    }

    // Message ends with " for key \"" + the last argument + a closing quote
    public static void throwIllegalArgumentForKey(Object key, String typeName, Object bundle) {
        // The first parameter goes before the quoted part: typeName "Wrong type ", key 5, bundle
        // "name" gives Wrong type 5 for key "name".
        throw new IllegalArgumentException(
                new StringBuilder(typeName).append(key).append(" for key \"").append(bundle).append('"').toString());
    }
    @Override
    public Object apply(Object value) {
        return IOFunction.h(value);
    }

    @Override
    public InputStream construct(byte[] bytes, int offset, int length) {
        // Reads bytes offset to offset+length-1; ByteArrayInputStream clamps a length that runs
        // past the end of the array.
        return new ByteArrayInputStream(bytes, offset, length);
    }

    // Throws any Throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so any Throwable, checked ones included,
        // propagates unchanged. The RuntimeException return type lets callers write "throw
        // rethrow(e)" so the compiler sees the path end. A caller cannot catch IOException from
        // these helpers unless something else in its try block declares it, because javac rejects
        // a catch for a checked exception that is never thrown.
        throw (T) thrown;
    }
}
