/*
 * Stand-in for the record reader of the structure toolkit, which no registry serves: splits a
 * structure file into records.
 */
package beldetia.marvin.io;

import java.io.Closeable;
import java.io.IOException;

public interface MRecordReader extends Closeable {

    /**
     * The next record, or null at the end of the input.
     */
    MRecord nextRecord() throws MRecordParseException, IOException;

    String getRecognizedFormat();

    MRecordReader getEncapsulatedReader();

    String getHeaderAsString();

    String getFooterAsString();
}
