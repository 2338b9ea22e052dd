/*
 * Checks how three name generators turn property names into unique column or path names. The SQL
 * generator prefixes, upper-cases and cuts names, and numbers names that clash ignoring case. The
 * simple generator appends a counter in parentheses, and the URL-friendly generator replaces
 * unsafe characters and strips accents.
 */
package beldetia.jchem.experimental.importer.util;

import static org.junit.Assert.assertEquals;

import beldetia.jchem.experimental.importer.format.ImportFormatInformation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

public class UniqueNameGeneratorTest {

    @Test
    public void sqlNamesAreCutReplacedAndUniqueIgnoringCase() throws Exception {
        // "mol weight" and "Mol_Weight" both normalise to C_MOL_WEIGHT, so the second gets a 2.
        // "dose_ul" is expected to map to C_DOSE_1ul exactly as written, and the long name is cut
        // to 30 characters.
        assertEquals(ImmutableMap.of(
                "mol weight", "C_MOL_WEIGHT",
                "Mol_Weight", "C_MOL_WEIGHT2",
                "dose_ul", "C_DOSE_1ul",
                "a very long property name that goes on", "C_A_VERY_LONG_PROPERTY_NAME_TH"),
                ImportFormatInformation.JCHEM_SQL_UNIQUE_NAME_GENERATOR.createUniqueMapping(ImmutableList.of(
                        "mol weight", "Mol_Weight", "dose_ul", "a very long property name that goes on")));
    }

    @Test
    public void collisionsGetACounter() throws Exception {
        // "name" and "name (2)" are already taken, so the counter goes on to 3.
        assertEquals(ImmutableMap.of("name", "name (3)"),
                new SimpleUniqueNameGenerator().createUniqueMapping(ImmutableList.of("name"),
                        ImmutableList.of("name", "name (2)")));
        assertEquals(ImmutableMap.of("a b", "a-b", "a?b", "a-b-2", "Á", "A", "", "generated"),
                new UrlFriendlyUniqueNameGenerator().createUniqueMapping(ImmutableList.of("a b", "a?b", "Á", "")));
    }

    @Test
    public void counterKeepsTheLengthLimit() throws Exception {
        // With limit 6, C_ABCDEF is cut to C_ABCD, which clashes ignoring case with the taken
        // c_abcd. Appending 2 would make 7 characters, so the base shrinks to C_ABC before the
        // counter is added.
        assertEquals(ImmutableMap.of("abcdef", "C_ABC2"),
                new SQLUniqueNameGenerator(6).createUniqueMapping(ImmutableList.of("abcdef"), ImmutableList.of("c_abcd")));
    }
}
