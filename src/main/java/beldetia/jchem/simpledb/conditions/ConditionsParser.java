/*
 * Turns filter expressions into backend-neutral conditions of type C, building each leaf through
 * Field objects from the injected FieldFactory. In the JSON form, keys starting with "$" name an
 * Operator, other keys name a field whose nested object holds that field's operators, and sibling
 * entries are joined with and. The compact string form is a comma-separated list of
 * field;operator;value triples, with several values separated by "+". Both forms end in the
 * private getCondition, which picks the Field method for the operator and checks value counts;
 * combine folds lists of conditions with and or or.
 */
package beldetia.jchem.simpledb.conditions;

import beldetia.jchem.ws2base.util.DataTypeUtils;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionsParser<C extends Condition<C>> {

    /**
     * Supplies the Field for each field name; its getType decides how JSON values are
     * deserialized.
     */
    private final FieldFactory<C> fieldFactory;

    public ConditionsParser(FieldFactory<C> fieldFactory) {
        this.fieldFactory = fieldFactory;
    }

    private static final Logger log = LoggerFactory.getLogger(ConditionsParser.class);

    /**
     * Parses the text with the shared Gson instance; empty or non-object input yields null.
     */
    public C parseJsonConditions(String conditionsJson) {
        return parseJsonConditions(GsonJsonProvider.getGson().fromJson(conditionsJson, JsonElement.class));
    }

    /**
     * Top-level entry with no field in scope, so only $and, $or, $not and field-name keys are
     * valid here; a field operator at this level fails the field check below.
     */
    public C parseJsonConditions(JsonElement json){
        return parseConditions(null, json);
    }

    /**
     * field is the field in scope for operator keys, null at top level. Every entry of the object
     * becomes one condition and all are and-ed, so {"age": {"$gte": 18, "$lt": 65}} yields age >=
     * 18 and age < 65. Anything that is not an object returns null, which combine later drops.
     */
    private <T> C parseConditions(Field<T, C> field, JsonElement json) {
        if (json != null && json.isJsonObject()) {
            final List<C> conditions = new ArrayList<>();
            final JsonObject jsonObject = json.getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                String key = entry.getKey();

                if (key.startsWith("$")) {
                    // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                    // name such as "$foo".
                    Operator op = Operator.valueOf(key.substring(1));

                    switch (op) {
                        case and:
                        case or:
                            // $and and $or need an array; each item is parsed as a fresh top-level
                            // object without the enclosing field, so items must name their own
                            // fields.
                            if (!entry.getValue().isJsonArray()) {
                                throw new IllegalStateException("illegal usage of operator: " + op);
                            }
                            Collection<C> conds = new ArrayList<>();
                            for (JsonElement item : entry.getValue().getAsJsonArray()) {
                                conds.add(parseJsonConditions(item));
                            }
                            conditions.add(combine(conds, op));
                            break;
                        case not:
                            // $not takes a single object; a null result from a non-object value is
                            // skipped rather than negated.
                            C cond = parseJsonConditions(entry.getValue());
                            if (cond != null) {
                                conditions.add(cond.not());
                            }
                            break;

                        default:
                            // Every remaining operator applies to a field, so it must appear
                            // nested under a field key.
                            Preconditions.checkArgument(field != null, "no field defined for condition: " + json);
                            // $exists takes a boolean: true becomes isNotNull, false becomes
                            // isNull.
                            if (Operator.exists.equals(op)) {
                                conditions.add(getCondition(field, op, null, GsonJsonProvider
                                        .getGson().fromJson(entry.getValue(), Boolean.class)));
                                break;
                            }
                            if (Operator.JChemSearch.equals(op)) {
                                // The whole value is one MolSearchOptions object, wrapped as a
                                // one-element collection; the raw casts bypass T, which is the
                                // field's own type.
                                MolSearchOptions searchOptions = GsonJsonProvider.getGson().
                                        fromJson(entry.getValue(), MolSearchOptions.class);
                                conditions.add((C) getCondition(field, op, (Collection) ImmutableList.of(searchOptions), null));
                                break;
                            }

                            Class<T> type = field.getType();
                            Preconditions.checkState(type != null, "Field type is not available for %s", field.getName());
                            // SQL date and time types are read as java.util.Date, so values reach
                            // the field as that class rather than the SQL subtype.
                            if (type.equals(Timestamp.class) || type.equals(Time.class) || type.equals(Date.class)) {
                                type = (Class<T>) java.util.Date.class;
                            }

                            Collection<T> values = new ArrayList<>();
                            // An array gives several values, as $in, $nin and $between need; a
                            // scalar gives one. The count is checked later in getCondition.
                            if (entry.getValue().isJsonArray()) {
                                for (JsonElement item : entry.getValue().getAsJsonArray()) {
                                    T value = GsonJsonProvider.getGson().fromJson(item, type);
                                    values.add(value);
                                }
                            } else {
                                T value = GsonJsonProvider.getGson().fromJson(entry.getValue(), type);
                                values.add(value);
                            }
                            conditions.add(getCondition(field, op, values, null));
                            break;
                    }
                } else {
                    // A plain key names a field; its value is parsed with that field in scope.
                    Field<?, C> newField = fieldFactory.createField(key);
                    conditions.add(parseConditions(newField, entry.getValue()));
                }
            }
            // Returns null if no entry produced a condition, for example an empty object.
            return combine(conditions, Operator.and);
        }
        return null;
    }

    /**
     * Left-folds the non-null conditions: [null, A, B, C] with or gives A.or(B).or(C). Empty or
     * all-null input returns null and a single condition is returned as is; any operator other
     * than and or or throws only once a second condition has to be joined.
     */
    public static <C extends Condition<C>> C combine(Collection<C> conditions, Operator op) {
        C finalCondition = null;
        for(C c : conditions) {
            if(c == null) continue;
            if(finalCondition == null) {
                finalCondition = c;
                continue;
            }
            switch (op) {
                case and:
                    finalCondition = finalCondition.and(c);
                    break;
                case or:
                    finalCondition = finalCondition.or(c);
                    break;
                default:
                    throw new IllegalStateException("Cannot use operator for combining conditions: " + op);
            }
        }
        return finalCondition;
    }

    public List<C> parseSimpleConditions(String conditions){
        final List<C> conditionList = new ArrayList<>();
        // Null or empty input gives an empty list, not null.
        if (conditions == null || "".equals(conditions)) {
            return conditionList;
        }
        // Format "name;eq;foo,age;between;10+20": commas separate conditions and semicolons the
        // three parts, so a value containing either character cannot be expressed.
        final String[] conditionsSplit = conditions.split(",");
        for (String conditionString : conditionsSplit) {
            String[] conditionSplit = conditionString.split(";");
            // Entries without exactly three parts are logged and skipped, but an unknown operator
            // name still throws from valueOf.
            if (conditionSplit.length != 3) {
                log.warn("invalid simpleCondition: {} ", conditionString);
                continue;
            }

            String fieldName = conditionSplit[0];
            Operator op = Operator.valueOf(conditionSplit[1]);
            String fieldValue = null;
            if (conditionSplit.length > 2) fieldValue = conditionSplit[2];

            C cond = getCondition(fieldName, op, fieldValue);
            if (cond != null) {
                conditionList.add(cond);
            } else {
                // A null condition comes from operators with no field mapping, such as and, or or
                // not.
                log.warn("Unsupported condition type: {}", conditionString);
            }
        }
        return conditionList;
    }

    /**
     * Builds one condition from string parts; the field's declared type decides how the value
     * string is converted.
     */
    public C getCondition(String fieldName, Operator op, String fieldValueString) {
        Field<?, C> field = fieldFactory.createField(fieldName);
        if (Operator.exists.equals(op)) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
            // including null, gives isNull.
            return getCondition(field, op, null, Boolean.parseBoolean(fieldValueString));
        }
        if (Operator.JChemSearch.equals(op)) {
            MolSearchOptions searchOptions = GsonJsonProvider.getGson().
                    fromJson(fieldValueString, MolSearchOptions.class);
            return (C) getCondition(field, op, (Collection) ImmutableList.of(searchOptions), null);
        }

        List values = null;
        if (fieldValueString != null) {
            // Pattern.quote is needed because split takes a regex and a bare "+" is a quantifier;
            // "10+20" becomes ["10", "20"].
            String[] fieldValues = fieldValueString.split(Pattern.quote("+"));
            values = DataTypeUtils.getValues(fieldValues, field.getType());
        }

        return (C) getCondition(field, op, values, null);
    }

    /**
     * A non-null exists flag short-circuits op entirely; otherwise values must be non-null.
     * Multi-value operators are tried first, and if none applies exactly one non-null value is
     * required. Returns null for operators with no mapping.
     */
    private <T> C getCondition(Field<T, C> field, Operator op, Collection<T> values, Boolean exists) {
        if (exists != null) {
            if (exists) return field.isNotNull();
            else return field.isNull();
        }

        if (values == null) {
            throw new IllegalStateException("condition must contain a value for field: " + field.getName());
        }

        C condition = null;
        switch (op) {
            case in:
                condition = field.in(values);
                break;
            case nin:
                condition = field.notIn(values);
                break;
            case between:
                // Between needs exactly two values, taken in iteration order as lower and upper
                // bound.
                if(values.size() != 2) {
                    throw new IllegalStateException("condition must contain 2 values for operator: " + op);
                }
                Iterator<T> iter = values.iterator();
                T minValue = iter.next();
                T maxValue = iter.next();
                condition = field.between(minValue, maxValue);
                break;
            default:
                break;
        }

        if(condition != null) {
            return condition;
        }

        // Reached by every single-value operator; for example "$eq": [1, 2] throws here.
        if (values.size() != 1) {
            throw new IllegalStateException("condition must contain a single value for operator: " + op);
        }

        T value = values.iterator().next();
        Preconditions.checkArgument(value != null, "cannot filter for null value");
        switch (op) {
            case eq:
                condition = field.equal(value);
                break;
            case lt:
                condition = field.lessThan(value);
                break;
            case le:
            case lte:
                condition = field.lessOrEqual(value);
                break;
            case gt:
                condition = field.greaterThan(value);
                break;
            case ge:
            case gte:
                condition = field.greaterOrEqual(value);
                break;
            // String matches go through lower() and lowercase the value too, so they ignore case:
            // contains "AB" matches "xaby".
            case startsWith:
                condition = field.lower().startsWith(value.toString().toLowerCase());
                break;
            case endsWith:
                condition = field.lower().endsWith(value.toString().toLowerCase());
                break;
            case contains:
                condition = field.lower().contains(value.toString().toLowerCase());
                break;
            // The value here is the MolSearchOptions wrapped as a one-element collection earlier.
            case JChemSearch:
                condition = field.matches((MolSearchOptions) value);
                break;
            default:
                break;
        }
        return condition;
    }
}
