/*
 * Stand-in for the record parse error of the structure toolkit, which no registry serves.
 */
package beldetia.marvin.io;

public class MRecordParseException extends Exception {

    public MRecordParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
