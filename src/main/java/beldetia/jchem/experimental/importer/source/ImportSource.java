/*
 * Iterator of import records that callers can also close.
 */
package beldetia.jchem.experimental.importer.source;

import java.io.Closeable;
import java.util.Iterator;

public interface ImportSource extends Iterator<ImportSourceRecord>, Closeable {

}
