/*
 * Names a typed field and builds SimpleCondition leaves from it. Each comparison method wraps this
 * field, one operator and the given values. newFactory creates fields whose types are looked up by
 * name through a TypeProvider. lower() returns a separate String-typed copy flagged as lowercase,
 * which SimpleCondition.map turns into a lower() call on the target field.
 */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import java.util.Collection;

public class SimpleField<T> implements Field<T, SimpleCondition> {

    private final String fieldName;
    private final Class<T> fieldType;

    @Override
    public String toString() {
        return fieldName;
    }

    /**
     * Only lower() sets this; fields from byName or the factory start with it false.
     */
    private boolean lowercase = false;

    /**
     * The returned factory asks the TypeProvider for the field's type, then builds the field
     * through byName.
     */
    public static FieldFactory<SimpleCondition> newFactory(TypeProvider typeProvider) {
        return new TypedFieldFactory<SimpleCondition>(typeProvider) {

            @Override
            protected <T> Field<T, SimpleCondition> createField(String fieldName, Class<T> type) {
                return SimpleField.byName(fieldName, type);
            }

        };
    }

    public static <T> SimpleField<T> byName(String fieldName, Class<T> fieldType) {
        return new SimpleField<T>(fieldName, fieldType);
    }

    SimpleField(String fieldName, Class<T> fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    public boolean isLowercase() {
        return lowercase;
    }

    @Override
    public String getName() {
        return fieldName;
    }

    @Override
    public Class<T> getType() {
        return fieldType;
    }

    @Override
    public Field<String, SimpleCondition> lower() {
        // A new instance is returned and this field stays as it was. The copy is typed String
        // whatever the original type was.
        SimpleField<String> result = new SimpleField<String>(fieldName, String.class);
        result.lowercase = true;
        return result;
    }

    @Override
    public SimpleCondition in(Collection<T> collection) {
        // The raw cast lets a typed collection pass as Collection<Object>; the collection itself
        // is stored, not copied.
        return new SimpleCondition(this, Operator.in, (Collection)collection);
    }

    @Override
    public SimpleCondition notIn(Collection<T> collection) {
        return new SimpleCondition(this, Operator.nin, (Collection)collection);
    }

    @Override
    public SimpleCondition isNull() {
        // Null checks are expressed as exists with a Boolean operand: false here, true for
        // isNotNull.
        return new SimpleCondition(this, Operator.exists, false);
    }

    @Override
    public SimpleCondition isNotNull() {
        return new SimpleCondition(this, Operator.exists, true);
    }

    @Override
    public SimpleCondition between(T value1, T value2) {
        return new SimpleCondition(this, Operator.between, value1, value2);
    }

    @Override
    public SimpleCondition equal(T value) {
        return new SimpleCondition(this, Operator.eq, value);
    }

    @Override
    public SimpleCondition lessThan(T value) {
        return new SimpleCondition(this, Operator.lt, value);
    }

    @Override
    public SimpleCondition lessOrEqual(T value) {
        // Builds le, and greaterOrEqual builds ge; the lte/gte spellings are only accepted when
        // rendering or mapping.
        return new SimpleCondition(this, Operator.le, value);
    }

    @Override
    public SimpleCondition greaterThan(T value) {
        return new SimpleCondition(this, Operator.gt, value);
    }

    @Override
    public SimpleCondition greaterOrEqual(T value) {
        return new SimpleCondition(this, Operator.ge, value);
    }

    @Override
    public SimpleCondition startsWith(T value) {
        return new SimpleCondition(this, Operator.startsWith, value);
    }

    @Override
    public SimpleCondition endsWith(T value) {
        return new SimpleCondition(this, Operator.endsWith, value);
    }

    @Override
    public SimpleCondition contains(T value) {
        return new SimpleCondition(this, Operator.contains, value);
    }

    @Override
    public SimpleCondition matches(MolSearchOptions searchOptions) {
        // The search options are stored as the single operand, and map casts them back. Rendering
        // such a condition as JSON throws.
        return new SimpleCondition(this, Operator.JChemSearch, searchOptions);
    }

}
