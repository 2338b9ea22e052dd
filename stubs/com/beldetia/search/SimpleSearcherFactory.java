/*
 * Stand-in for the searcher factory of the structure search toolkit, which no registry serves.
 */
package com.beldetia.search;

public class SimpleSearcherFactory {

    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method) {
        return new SimpleSearcher(method);
    }
}
