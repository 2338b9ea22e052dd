package beldetia.jchem.ws2chapi.util;

import java.io.Closeable;
import java.util.Iterator;

/**
 * An iterator over a resource that its caller must close.
 */
public interface CloseableIterator<T> extends Iterator<T>, Closeable {
}
