/*
 * Composable filter condition whose not, and and or return the same concrete type.
 */
package beldetia.jchem.simpledb.conditions;

public interface Condition<C extends Condition<C>> {

    C not();

    C and(C condition);

    C or(C condition);

}
