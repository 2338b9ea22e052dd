/*
 * Models query conditions as a tree: leaves hold a field, an operator and its operands, and inner
 * nodes combine child conditions with and, or or not. Trees are built from SimpleField's
 * comparison methods and this class's not/and/or. A tree can then be rendered as JSON with
 * "$"-prefixed operator keys, which toString also uses. It can also be replayed into another
 * Condition implementation through map, which recreates each field from a FieldFactory. A node
 * counts as an inner node exactly when its child list is set.
 */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Condition;
import beldetia.jchem.simpledb.conditions.Field;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Iterator;

public class SimpleCondition implements Condition<SimpleCondition> {

    private SimpleField<?> field;   // only for field conditions
    private Operator operator;
    private Collection<Object> operands;
    private Collection<SimpleCondition> conditions; // only for advanced conditions

    /**
     * Only the children-taking constructor sets conditions, so leaves always answer false here and
     * leave field and operands as the state that matters.
     */
    private boolean isAdvancedCondition() {
        return conditions != null;
    }

    /**
     * Method used to create advanced conditions
     */
    SimpleCondition(Operator operator, SimpleCondition... conditions) {
        // The number of children is not checked. not() passes one child and and()/or() pass two.
        // asJsonCondition renders every child of and/or, while map reads only the first two.
        Preconditions.checkArgument(operator != null, "Missing operator!");
        Preconditions.checkArgument(operator.isAdvanced(), "Invalid advanced operator: %s!", operator);
        this.operator = operator;
        this.conditions = Lists.newArrayList(conditions);
    }

    /**
     * Method used to create field conditions
     */
    SimpleCondition(SimpleField<?> field, Operator operator, Object... operands) {
        // The varargs are copied into a new ArrayList, so between(a, b) arrives at the collection
        // constructor as the list [a, b].
        this(field, operator, Lists.newArrayList(operands));
    }

    /**
     * Method used to create field conditions
     */
    public SimpleCondition(SimpleField<?> field, Operator operator, Collection<Object> operands) {
        // The field is not checked here; asJsonCondition and map dereference it, so a null field
        // only surfaces when the condition is rendered or mapped. The operands collection is
        // stored as given.
        Preconditions.checkArgument(operator != null, "Missing operator!");
        Preconditions.checkArgument(operator.isFieldOperator(), "Invalid field operator: %s!", operator);
        this.field = field;
        this.operator = operator;
        this.operands = operands;
    }

    /**
     * Wraps this condition as the single child of a new not node and leaves this one unchanged, so
     * the same condition object can appear in several trees.
     */
    @Override
    public SimpleCondition not() {
        return new SimpleCondition(Operator.not, this);
    }

    /**
     * Combining does not flatten: a.and(b).and(c) renders as {"$and":[{"$and":[a,b]},c]}.
     */
    @Override
    public SimpleCondition and(SimpleCondition c) {
        return new SimpleCondition(Operator.and, this, c);
    }

    @Override
    public SimpleCondition or(SimpleCondition c) {
        return new SimpleCondition(Operator.or, this, c);
    }

    @Override
    public String toString() {
        return asJsonCondition().toString();
    }

    /**
     * Shared Gson instance used to turn each operand object into a JSON tree.
     */
    private static final Gson GSON = GsonJsonProvider.getGson();

    /**
     * A leaf such as field "mass" with gt and operand 100 renders as {"mass":{"$gt":100}}. Inner
     * nodes nest their children's output under the operator key.
     */
    public JsonElement asJsonCondition() {
        JsonObject result = new JsonObject();
        if (isAdvancedCondition()) {
            switch (operator) {
                case and:
                case or: {
                    JsonArray conditions = new JsonArray();
                    for (SimpleCondition condition : this.conditions) {
                        conditions.add(condition.asJsonCondition());
                    }
                    result.add("$" + operator, conditions);
                    break;
                }
                case not: {
                    // A not node renders its one child's JSON directly under "$not", not inside an
                    // array.
                    result.add("$" + operator, this.conditions.iterator().next().asJsonCondition());
                    break;
                }
                default:
                    throw new IllegalStateException("Illegal operator for advanced condition: " + operator);
            }
        } else {
            JsonObject operatorOperand = new JsonObject();
            switch (operator) {
                // List-valued operators render every operand into an array; a null operands
                // collection yields an empty array rather than failing.
                case between:
                case in:
                case nin: {
                    JsonArray operands = new JsonArray();
                    if (this.operands != null) {
                        for (Object o : this.operands) {
                            operands.add(GSON.toJsonTree(o));
                        }
                    }
                    operatorOperand.add("$" + operator, operands);
                    break;
                }
                case contains:
                case endsWith:
                case eq:
                case exists:
                case ge:
                case gte:
                case gt:
                case le:
                case lte:
                case lt:
                case startsWith: {
                    // Single-value operators render only the first operand. For exists this is the
                    // true/false that isNotNull/isNull store.
                    operatorOperand.add("$" + operator, GSON.toJsonTree(this.operands.iterator().next()));
                    break;
                }
                // JChemSearch has no JSON form and lands here, so rendering or printing such a
                // condition throws, although map does handle it.
                default:
                    throw new IllegalStateException("Illegal operator for field condition: " + operator);
            }
            result.add(field.getName(), operatorOperand);
        }
        return result;
    }

    /**
     * Recursively rebuilds this tree in the target condition type. Children are mapped first and
     * then joined with the target's own and/or/not, so the structure and order are kept.
     */
    public <C extends Condition<C>> C map(final FieldFactory<C> fieldFactory) {
        if (isAdvancedCondition()) {
            Iterator<SimpleCondition> conditions = this.conditions.iterator();
            switch (operator) {
                case and:
                    return conditions.next().map(fieldFactory).and(conditions.next().map(fieldFactory));
                case or:
                    return conditions.next().map(fieldFactory).or(conditions.next().map(fieldFactory));
                case not:
                    return conditions.next().map(fieldFactory).not();
                default:
                    throw new IllegalStateException("Illegal operator for advanced condition: " + operator);
            }
        } else {
            SimpleField<?> simpleField = field;
            // The target field is looked up by name only; its type comes from whatever the given
            // factory decides, and operands are passed to it unchecked.
            @SuppressWarnings("unchecked")
            Field<Object, C> field =
                    (Field<Object, C>) fieldFactory.createField(simpleField.getName());
            // A source field produced by lower() asks the target to lower its field too. The raw
            // cast is needed because lower() yields a String-typed field.
            if (this.field.isLowercase()) {
                field = (Field) field.lower();
            }
            Iterator<Object> operands = this.operands.iterator();
            switch (operator) {
                case between:
                    // The first operand is the lower bound and the second the upper bound, in the
                    // order they were given to between.
                    return field.between(operands.next(), operands.next());
                case in:
                    // in and nin hand over the whole operands collection instead of iterating it.
                    return field.in(this.operands);
                case nin:
                    return field.notIn(this.operands);
                case contains:
                    return field.contains(operands.next());
                case endsWith:
                    return field.endsWith(operands.next());
                case eq:
                    return field.equal(operands.next());
                case exists:
                    // exists carries a Boolean: true maps back to isNotNull and false to isNull,
                    // mirroring how SimpleField builds them.
                    if ((Boolean) operands.next()) {
                        return field.isNotNull();
                    } else {
                        return field.isNull();
                    }
                case ge:
                // ge and gte both become greaterOrEqual, just as le and lte both become
                // lessOrEqual below.
                case gte:
                    return field.greaterOrEqual(operands.next());
                case gt:
                    return field.greaterThan(operands.next());
                case le:
                case lte:
                    return field.lessOrEqual(operands.next());
                case lt:
                    return field.lessThan(operands.next());
                case startsWith:
                    return field.startsWith(operands.next());
                case JChemSearch:
                    return field.matches((MolSearchOptions) operands.next());
                default:
                    throw new IllegalStateException("Illegal operator for field condition: " + operator);
            }
        }
    }

}
