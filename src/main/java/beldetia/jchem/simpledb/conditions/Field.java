/*
 * A named, typed field that builds conditions of type C; the parser maps each operator to one of
 * these methods, and string matching uses lower() for a case-insensitive view.
 */
package beldetia.jchem.simpledb.conditions;

import beldetia.jchem.ws2common.dto.MolSearchOptions;

import java.util.Collection;

public interface Field<T, C extends Condition<C>> {

    String getName();

    Class<T> getType();

    Field<String, C> lower();

    C in(Collection<T> values);

    C notIn(Collection<T> values);

    C isNull();

    C isNotNull();

    C between(T minValue, T maxValue);

    C equal(T value);

    C lessThan(T value);

    C lessOrEqual(T value);

    C greaterThan(T value);

    C greaterOrEqual(T value);

    C startsWith(T value);

    C endsWith(T value);

    C contains(T value);

    C matches(MolSearchOptions searchOptions);

}
