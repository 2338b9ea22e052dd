/*
 * Operator names as written after "$" in JSON and as the middle part of simple conditions; valueOf
 * matches them exactly and case-sensitively. Every constant is either advanced (and, or, not) or a
 * field operator.
 */
package beldetia.jchem.simpledb.conditions;

import java.util.EnumSet;

public enum Operator {
    and,
    or,
    not,

    in,
    nin,
    exists,
    between,

    eq,
    lt,
    le,
    lte,
    gt,
    ge,
    gte,

    startsWith,
    endsWith,
    contains,

    JChemSearch;

    private static final EnumSet<Operator> ADVANCED_OPERATORS = EnumSet.of(and, or, not);
    private static final EnumSet<Operator> FIELD_OPERATORS = EnumSet.of(between, in, nin, eq, lt, lte, le, gt, gte, ge, exists, contains, startsWith, endsWith, JChemSearch);

    public boolean isAdvanced(){
        return ADVANCED_OPERATORS.contains(this);
    }

    public boolean isFieldOperator(){
        return FIELD_OPERATORS.contains(this);
    }
}
