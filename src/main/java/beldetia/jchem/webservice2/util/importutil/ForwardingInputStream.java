/*
 * Wraps an input stream and counts the bytes that pass through its read and skip calls. It reports
 * the running count to an optional callback, at most once per 200 ms. Each call is handed to the
 * delegate, and the count is updated in a finally block after the delegate returns.
 */
package beldetia.jchem.webservice2.util.importutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Allow updating the progress monitor by wrapping an {@link InputStream}.
 * <p>
 * Note that the popular {@link java.io.BufferedInputStream} also decorates an {@link InputStream}
 * so the order of those wrapping will matter a lot.
 * </p>
 */
public class ForwardingInputStream extends InputStream {

    /**
     * Minimum gap, in milliseconds, between two callback calls.
     */
    private static final long DEFAULT_UPDATE_INTERVAL = 200; // 200 ms

    public static interface ProgressCallback {
        public void onProgressChange(long bytesRead);
    }

    public ForwardingInputStream(InputStream delegate) {
        this(delegate, null);
    }
    public ForwardingInputStream(InputStream delegate, ProgressCallback callback) {
        this.delegate = delegate;
        this.callback = callback;
    }

    private ProgressCallback callback = null;
    private InputStream delegate;
    private long bytesRead = 0;
    private long lastProgressUpdate = 0;

    /**
     * Throttles the callback: it fires only when more than 200 ms have passed since the last call.
     * Because lastProgressUpdate starts at 0, the first counted call always fires. Bytes counted
     * after the last callback are visible only through getBytesRead.
     */
    private void updateProgress() {
        long currentTime = System.currentTimeMillis();
        if (callback != null && (currentTime - lastProgressUpdate) > DEFAULT_UPDATE_INTERVAL) {
            callback.onProgressChange(bytesRead);
            lastProgressUpdate = currentTime;
        }
    }

    public long getBytesRead() {
        return bytesRead;
    }

    private void incBytesRead(long inc) {
        bytesRead += inc;
        updateProgress();
    }

    @Override
    public int read() throws IOException {
        // End of stream (-1) adds nothing; any other result counts as one byte.
        int inc = 1;
        try {
            int value = delegate.read();
            if (value < 0) {
                inc = 0; // end of stream
            }
            return value;
        } finally {
            incBytesRead(inc);
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        int inc = b.length;
        try {
            inc = delegate.read(b);
            return inc;
        } finally {
            // A -1 end-of-stream result is clamped to 0, so the count never decreases.
            incBytesRead(Math.max(inc, 0));
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int inc = len;
        try {
            inc = delegate.read(b, off, len);
            return inc;
        } finally {
            incBytesRead(Math.max(inc, 0));
        }
    }

    @Override
    public long skip(long n) throws IOException {
        long skip = n;
        try {
            skip = delegate.skip(n);
            return skip;
        } finally {
            // Skipped bytes count as read, using the number the delegate actually skipped.
            incBytesRead(skip);
        }
    }

    @Override
    public int available() throws IOException {
        return delegate.available();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        delegate.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            delegate.reset();
        } finally {
            // The count restarts at zero on reset, whether or not the delegate reset succeeded. It
            // does not return to the value it had at mark time.
            bytesRead = 0;
        }
    }

    @Override
    public boolean markSupported() {
        return delegate.markSupported();
    }
}
