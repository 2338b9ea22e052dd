/*
 * Parses filter conditions, written as JSON or in a compact semicolon syntax, and checks them by
 * filtering three fixed rows and comparing the ids that pass. Field types come from a provider
 * that makes "name" a String and every other field an Integer, and values are read from each row
 * map by key. A simple condition can also be turned into JSON and parsed back, or mapped onto
 * predicate fields. A header-based type provider lets big-integer columns take values past the int
 * range.
 */
package beldetia.jchem.simpledb.conditions;

import static org.junit.Assert.assertEquals;

import beldetia.jchem.simpledb.conditions.predicate.PredicateCondition;
import beldetia.jchem.simpledb.conditions.predicate.PredicateField;
import beldetia.jchem.simpledb.conditions.predicate.ValueExtractor;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.conditions.simple.SimpleField;
import beldetia.jchem.simpledb.conditions.simple.TypeProvider;
import beldetia.jchem.simpledb.v2.HeaderInfoTypeProvider;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConditionsParserTest {

    /**
     * "name" is String. Every other field name, including unknown ones, is Integer.
     */
    private static final TypeProvider TYPES = new TypeProvider() {
        @Override
        public Class<?> getType(String fieldName) {
            return "name".equals(fieldName) ? String.class : Integer.class;
        }
    };

    private static final ValueExtractor<Map<String, Comparable<?>>> EXTRACTOR =
            new ValueExtractor<Map<String, Comparable<?>>>() {
                @Override
                public Comparable<?> extract(Map<String, Comparable<?>> object, String key) {
                    return object.get(key);
                }
            };

    /**
     * Rows 1 aspirin, 2 benzene and 3 acetone. Expected id lists follow this order.
     */
    private static final List<Map<String, Comparable<?>>> ROWS = ImmutableList.<Map<String, Comparable<?>>>of(
            ImmutableMap.<String, Comparable<?>>of("id", 1, "name", "aspirin"),
            ImmutableMap.<String, Comparable<?>>of("id", 2, "name", "benzene"),
            ImmutableMap.<String, Comparable<?>>of("id", 3, "name", "acetone"));

    private final ConditionsParser<PredicateCondition> parser =
            new ConditionsParser<PredicateCondition>(PredicateField.newFactory(TYPES));

    /**
     * Filters ROWS with the condition's predicate and collects the ids that pass, in list order.
     */
    private static List<Object> ids(PredicateCondition condition) {
        Predicate<Map<String, Comparable<?>>> predicate = condition.getPredicate(EXTRACTOR);
        List<Object> result = Lists.newArrayList();
        for (Map<String, Comparable<?>> row : Iterables.filter(ROWS, predicate)) {
            result.add(row.get("id"));
        }
        return result;
    }

    @Test
    public void jsonConditionsFilterRows() {
        // $lt 3 keeps ids 1 and 2, $in keeps 1 and 3, and $between [2,3] includes both ends, so it
        // keeps 2 and 3.
        assertEquals(ImmutableList.of(1, 2), ids(parser.parseJsonConditions("{\"id\":{\"$lt\":3}}")));
        assertEquals(ImmutableList.of(1, 3), ids(parser.parseJsonConditions("{\"id\":{\"$in\":[1,3]}}")));
        assertEquals(ImmutableList.of(2, 3), ids(parser.parseJsonConditions("{\"id\":{\"$between\":[2,3]}}")));
        // Id 1 passes through $eq, and acetone (id 3) through startsWith "ace".
        assertEquals(ImmutableList.of(1, 3),
                ids(parser.parseJsonConditions("{\"$or\":[{\"id\":{\"$eq\":1}},{\"name\":{\"$startsWith\":\"ace\"}}]}")));
        // id above 1 leaves benzene and acetone, and the $not on name equals benzene removes
        // benzene, leaving 3.
        assertEquals(ImmutableList.of(3),
                ids(parser.parseJsonConditions("{\"$and\":[{\"id\":{\"$gt\":1}},{\"$not\":{\"name\":{\"$eq\":\"benzene\"}}}]}")));
    }

    @Test
    public void simpleConditionsAreCombinedWithAnd() {
        // Conditions are comma-separated. The trailing "bad" has no operator or value and is
        // expected to be dropped, leaving two. Joined with and, "id in 1, 2 or 3" and "name ends
        // with ne" match benzene and acetone but not aspirin.
        List<PredicateCondition> conditions = parser.parseSimpleConditions("id;in;1+2+3,name;endsWith;ne,bad");
        assertEquals(2, conditions.size());
        assertEquals(ImmutableList.of(2, 3), ids(ConditionsParser.combine(conditions, Operator.and)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownOperatorIsRejected() {
        parser.parseJsonConditions("{\"id\":{\"$foo\":1}}");
    }

    @Test(expected = IllegalStateException.class)
    public void conditionWithoutValueIsRejected() {
        // A condition with a null value is refused when it is built.
        parser.getCondition("id", Operator.eq, null);
    }

    @Test
    public void simpleConditionSurvivesJsonRoundTrip() {
        // (id between 1 and 2) or not (name equals benzene). Ids 1 and 2 pass the first part and
        // id 3 the second, so all three rows pass.
        SimpleCondition condition = SimpleField.byName("id", Integer.class).between(1, 2)
                .or(SimpleField.byName("name", String.class).equal("benzene").not());
        ConditionsParser<SimpleCondition> simpleParser =
                new ConditionsParser<SimpleCondition>(SimpleField.newFactory(TYPES));
        // Comparing toString output checks that the JSON form parses back to the same condition
        // structure.
        assertEquals(condition.toString(), simpleParser.parseJsonConditions(condition.asJsonCondition()).toString());
        assertEquals(ImmutableList.of(1, 2, 3), ids(condition.map(PredicateField.newFactory(TYPES))));
    }

    @Test
    public void bigIntegerColumnsTakeValuesBeyondTheIntRange() {
        // A column typed BIGINTEGER, tested with 3000000000, which is above Integer.MAX_VALUE of
        // 2147483647.
        HeaderInfo big = new HeaderInfo();
        big.setType(FieldType.BIGINTEGER);
        ConditionsParser<SimpleCondition> bigParser = new ConditionsParser<SimpleCondition>(
                SimpleField.newFactory(new HeaderInfoTypeProvider(ImmutableMap.of("big", big))));
        assertEquals(1, bigParser.parseSimpleConditions("big;gt;3000000000").size());
        // The semicolon syntax and the JSON syntax must build the same condition for the same
        // value.
        assertEquals(bigParser.parseSimpleConditions("big;gt;3000000000").get(0).toString(),
                bigParser.parseJsonConditions("{\"big\":{\"$gt\":3000000000}}").toString());
    }
}
