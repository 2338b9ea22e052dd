/*
 * Evaluates conditions in memory: every condition wraps a Guava predicate over T, composed with a
 * function that reads this field's value by name from a ValueProvider and, if a transformer is
 * set, converts it. Ordering comparisons use natural order with nulls last, so a missing value
 * counts as larger than any value: greaterThan(5) is true for it and lessThan(5) false. String
 * matching operators accept only String-typed fields, and lower() yields a lowercasing view of the
 * same named value.
 */
package beldetia.jchem.simpledb.conditions.predicate;

import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.simple.TypeProvider;
import beldetia.jchem.simpledb.conditions.simple.TypedFieldFactory;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Collection;

public class PredicateField<T extends Comparable<T>> implements Field<T, PredicateCondition> {

    final String name;

    private final Class<T> type;

    private PredicateField(String name, Class<T> type) {
        this(name, type, null);
    }

    /**
     * The returned factory is built on TypedFieldFactory with the given type provider; its
     * createField(name, type) hook makes a field with no value transformer. The raw constructor
     * call is needed because this T has no Comparable bound.
     */
    public static FieldFactory<PredicateCondition> newFactory(final TypeProvider typeProvider){
        return new TypedFieldFactory<PredicateCondition>(typeProvider) {
            @Override
            protected <T> Field<T, PredicateCondition> createField(String fieldName, Class<T> type) {
                return new PredicateField(fieldName, type);
            }
        };
    }

    private PredicateField(String name, Class<T> type, Function<Comparable<?>, T> valueTransformer) {
        this.name = name;
        this.type = type;
        this.valueTransformer = valueTransformer;
    }

    /**
     * nullsLast lets null compare after every non-null value instead of throwing
     * NullPointerException; compare(null, 5) is positive.
     */
    private final Ordering<T> ordering = Ordering.natural().nullsLast();

    /**
     * Null for ordinary fields; lower() sets one that converts the raw value to a lowercase
     * string.
     */
    final Function<Comparable<?>, T> valueTransformer;

    final int compare(T value1, T value2) {
        return ordering.compare(value1, value2);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    /**
     * Adapts a predicate on T into a PredicateCondition: the value is looked up under this field's
     * name, transformed only when non-null, otherwise passed on with an unchecked cast.
     */
    private PredicateCondition getCondition(final Predicate<T> predicate) {

        return new PredicateCondition(Predicates.compose(predicate, new Function<ValueProvider, T>() {
            @Override
            public T apply(ValueProvider valueProvider) {
                Comparable<?> value = valueProvider.getValue(name);
                if(value != null && valueTransformer != null) {
                    return valueTransformer.apply(value);
                }
                return (T) value;
            }
        }));
    }

    @Override
    public Field<String, PredicateCondition> lower() {
        // Only String fields qualify; the new field keeps the name, so it reads the same value and
        // lowercases it, e.g. "AbC" becomes "abc". Null values skip the transformer and stay null.
        if (String.class.isAssignableFrom(type)) {
            return new PredicateField<String>(name, String.class, new Function<Comparable<?>, String>() {
                @Override
                public String apply(Comparable<?> input) {
                    return asString(input).toLowerCase();
                }
            });
        } else {
            throw new IllegalArgumentException("lower() is not supported by field: " + getName());
        }
    }

    @Override
    public PredicateCondition in(Collection<T> collection) {
        return getCondition(Predicates.in(collection));
    }

    @Override
    public PredicateCondition notIn(Collection<T> collection) {
        // Negation of in, so a value matches exactly when it is not among the given values.
        return getCondition(Predicates.in(collection)).not();
    }

    @Override
    public PredicateCondition between(T value1, T value2) {
        // Both bounds inclusive: between(10, 20) matches 10 and 20.
        return greaterOrEqual(value1).and(lessOrEqual(value2));
    }

    @Override
    public PredicateCondition equal(T value) {
        return getCondition(Predicates.equalTo(value));
    }

    @Override
    public PredicateCondition lessThan(final T value2) {
        return getCondition(new Predicate<T>() {
            @Override
            public boolean apply(T value1) {
                return compare(value1, value2) < 0;
            }
        });
    }

    @Override
    public PredicateCondition lessOrEqual(final T value2) {
        return getCondition(new Predicate<T>() {

            @Override
            public boolean apply(T value1) {
                return compare(value1, value2) <= 0;
            }
        });
    }

    @Override
    public PredicateCondition greaterThan(final T value2) {
        return getCondition(new Predicate<T>() {
            @Override
            public boolean apply(T value1) {
                return compare(value1, value2) > 0;
            }
        });
    }

    @Override
    public PredicateCondition greaterOrEqual(final T value2) {
        return getCondition(new Predicate<T>() {
            @Override
            public boolean apply(T value1) {
                return compare(value1, value2) >= 0;
            }
        });
    }

    @Override
    public PredicateCondition startsWith(final T value2) {
        if (String.class.isAssignableFrom(type)) {

            return getCondition(new Predicate<T>() {
                @Override
                public boolean apply(T value1) {
                    // asString maps null to "", so a missing value matches startsWith("") and no
                    // longer prefix.
                    return asString(value1).startsWith((asString(value2)));
                }
            });
        } else {
            throw new IllegalArgumentException("startsWith() is not supported by field: " + getName());
        }
    }

    @Override
    public PredicateCondition endsWith(final T value2) {
        if (String.class.isAssignableFrom(type)) {
            return getCondition(new Predicate<T>() {
                @Override
                public boolean apply(T value1) {
                    return asString(value1).endsWith((asString(value2)));
                }
            });
        } else {
            throw new IllegalArgumentException("endsWith() is not supported by field: " + getName());
        }
    }

    @Override
    public PredicateCondition contains(final T value2) {
        if (String.class.isAssignableFrom(type)) {
            return getCondition(new Predicate<T>() {
                @Override
                public boolean apply(T value1) {
                    return asString(value1).contains((asString(value2)));
                }
            });
        } else {
            throw new IllegalArgumentException("contains() is not supported by field: " + getName());
        }
    }

    /**
     * Null becomes the empty string so string matches never see null; other objects use toString.
     */
    String asString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return ((String) value);
        }
        return value.toString();
    }

    @Override
    public PredicateCondition isNull() {
        // Tests the value after transformation; for a lower() view null still means absent because
        // the transformer skips nulls.
        Predicate<T> predicate = Predicates.isNull();
        return getCondition(predicate);
    }

    @Override
    public PredicateCondition isNotNull() {
        return isNull().not();
    }

    @Override
    public PredicateCondition matches(MolSearchOptions searchOptions) {
        // Always throws; these in-memory conditions have no structure search.
        throw new UnsupportedOperationException("Structure search is not supported by PredicateCondition!");
    }


}
