/*
 * Reads the value stored under a key from an object being tested.
 */
package beldetia.jchem.simpledb.conditions.predicate;

public interface ValueExtractor<T> {

    public Comparable<?> extract(T object, String key);

}
