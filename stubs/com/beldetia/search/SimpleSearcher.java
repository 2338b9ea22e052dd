/*
 * Stand-in for the structure searcher of the structure search toolkit, which no registry serves:
 * aromatizes both molecules and matches the query as a substructure of the target through CDK.
 */
package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;

public class SimpleSearcher {

    private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(),
            Cycles.or(Cycles.all(), Cycles.all(6)));

    private Molecule query;
    private Molecule target;
    /**
     * The aromatized query, made once for all the targets it is matched against.
     */
    private Pattern queryPattern;

    SimpleSearcher(AromatizationMethod method) {
    }

    public void setQuery(Molecule query) {
        this.query = query;
        this.queryPattern = null;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /**
     * True when the query is a substructure of the target; reactions never match.
     */
    public boolean isMatching() throws SearchException {
        if (query.isReaction() || target.isReaction()) {
            return false;
        }
        try {
            if (queryPattern == null) {
                queryPattern = Pattern.findSubstructure(aromatized(query));
            }
            return queryPattern.matches(aromatized(target));
        } catch (Exception e) {
            throw new SearchException(e.getMessage(), e);
        }
    }

    private static IAtomContainer aromatized(Molecule mol) throws Exception {
        IAtomContainer copy = mol.getContainer().clone();
        AROMATICITY.apply(copy);
        return copy;
    }
}
