/*
 * Stand-in for the insert error of the structure database toolkit, which no registry serves.
 */
package beldetia.jchem.db;

public class UpdateHandlerException extends Exception {

    public UpdateHandlerException(String message) {
        super(message);
    }
}
