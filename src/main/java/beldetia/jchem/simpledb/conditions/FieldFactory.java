/*
 * Creates the Field the parser uses for a given field name.
 */
package beldetia.jchem.simpledb.conditions;

public interface FieldFactory<C extends Condition<C>>  {

    Field<?, C> createField(String fieldName);

}
