/*
 * Pairs a SimpleField with a sort direction, ascending unless one is given. The private
 * constructors make by() the only way to build one. toString gives the field name, prefixed with
 * "-" when descending, e.g. "-mass".
 */
package beldetia.jchem.simpledb.ordering;

import beldetia.jchem.simpledb.conditions.simple.SimpleField;

public class Order {

    private final SimpleField<?> field;
    private final SortDirection sortDirection;

    public static Order by(SimpleField<?> field) {
        return new Order(field);
    }

    private Order(SimpleField<?> field) {
        this(field, SortDirection.ASCENDING);
    }

    public static Order by(SimpleField<?> field, SortDirection sortDirection) {
        return new Order(field, sortDirection);
    }

    private Order(SimpleField<?> field, SortDirection sortDirection) {
        this.field = field;
        this.sortDirection = sortDirection;
    }

    public enum SortDirection {
        ASCENDING, DESCENDING
    }

    public SimpleField<?> getField() {
        return field;
    }

    public SortDirection getSortDirection() {
        return sortDirection;
    }

    @Override
    public String toString() {
        switch (sortDirection) {
            case DESCENDING:
                return "-" + field;
            case ASCENDING:
            default:
                // Concatenating with "" uses SimpleField.toString, which is the bare field name.
                return "" + field;
        }
    }

}
