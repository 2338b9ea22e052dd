/*
 * Wraps a Guava predicate over a ValueProvider, so a condition can be tested against anything that
 * looks up values by field name. not, and and or each return a new instance around a combined
 * predicate and leave both operands unchanged. getPredicate with a ValueExtractor adapts the
 * condition to objects of any type: each tested object is wrapped in a ValueProvider that forwards
 * every key lookup to the extractor.
 */
package beldetia.jchem.simpledb.conditions.predicate;

import beldetia.jchem.simpledb.conditions.Condition;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

public class PredicateCondition implements Condition<PredicateCondition> {

    private final Predicate<ValueProvider> predicate;

    /**
     * Package-private raw predicate, used when joining two conditions.
     */
    Predicate<ValueProvider> getPredicate() {
        return predicate;
    }

    public <T> Predicate<T> getPredicate(final ValueExtractor<T> valueExtractor) {
        return Predicates.compose(predicate, new Function<T, ValueProvider>() {

            @Override
            public ValueProvider apply(final T obj) {

                return new ValueProvider() {
                    @Override
                    public Comparable<?> getValue(String key) {
                        return valueExtractor.extract(obj, key);
                    }
                };
            }
        });
    }

    public PredicateCondition(Predicate<ValueProvider> predicate) {
        this.predicate = predicate;
    }

    @Override
    public PredicateCondition not() {
        return new PredicateCondition(Predicates.not(predicate));
    }

    @Override
    public PredicateCondition and(PredicateCondition c) {
        Predicate<ValueProvider> predicate = Predicates.and(this.predicate, c.getPredicate());
        return new PredicateCondition(predicate);
    }

    @Override
    public PredicateCondition or(PredicateCondition c) {
        Predicate<ValueProvider> predicate = Predicates.or(this.predicate, c.getPredicate());
        return new PredicateCondition(predicate);
    }
}
