package beldetia.jchem.ws2common.dbmeta;

/**
 * Metadata access of a database.
 */
public interface DBMetaDataProvider {

    /**
     * Gives the new value of a metadata object for its old one.
     */
    interface ObjectUpdater<T> {
        /**
         * Receives the current value and returns the one to store in its place.
         */
        T update(T old);
    }
}
