/*
 * Answers the Java type of a field given its name.
 */
package beldetia.jchem.simpledb.conditions.simple;

public interface TypeProvider {
    Class<?> getType(String fieldName);
}
