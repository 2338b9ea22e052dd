/*
 * Implements FieldFactory's name-only createField by asking the TypeProvider for the field's type
 * and passing both to the subclass's typed createField. Making the public method final forces
 * every field creation through this lookup.
 */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Condition;
import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.simpledb.conditions.FieldFactory;

public abstract class TypedFieldFactory<C extends Condition<C>> implements FieldFactory<C> {

    private final TypeProvider typeProvider;

    public TypedFieldFactory(TypeProvider typeProvider) {
        this.typeProvider = typeProvider;
    }

    @Override
    public final Field<?, C> createField(String fieldName) {
        // Whatever type the provider returns, including null, is passed on unchanged.
        return createField(fieldName, typeProvider.getType(fieldName));
    }

    protected abstract <T> Field<T, C> createField(String fieldName, Class<T> type);

}
