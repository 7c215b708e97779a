/*
 * Stand-in for the file descriptor that the native engine gives CCCWrapper for its log: the
 * number that initLog hands out opens the engine's named pipe for reading.
 */
package nemo;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(ParcelFileDescriptor.class)
public class ShadowLogPipe extends ShadowParcelFileDescriptor {
    private static final Map<Integer, File> pipes = new ConcurrentHashMap<>();
    private static final AtomicInteger next = new AtomicInteger(1000);

    static int register(File fifo) {
        int fd = next.incrementAndGet();
        pipes.put(fd, fifo);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        File fifo = pipes.remove(fd);
        if (fifo == null) throw new IOException("bad file descriptor " + fd);
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
