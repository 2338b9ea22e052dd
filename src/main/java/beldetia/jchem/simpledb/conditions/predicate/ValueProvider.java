/*
 * Per-object lookup of a field's value by name, used by predicates.
 */
package beldetia.jchem.simpledb.conditions.predicate;

interface ValueProvider {

    Comparable<?> getValue(String key);
}
