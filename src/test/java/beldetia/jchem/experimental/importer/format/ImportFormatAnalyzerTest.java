package beldetia.jchem.experimental.importer.format;

import static org.junit.Assert.assertEquals;

import beldetia.jchem.Structures;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.ws2common.experimental.importer.PropertyDbType;

import org.junit.Test;

public class ImportFormatAnalyzerTest {

    @Test
    public void recognisesTheFormatAndSkipsABadRecord() throws Exception {
        String input = Structures.SDF + "broken\n  no counts line\n\n> <name>\nbroken\n\n$$$$\n"
                + Structures.molfile("acetone", "CC(C)=O") + "> <name>\nacetone\n\n$$$$\n";
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
        assertEquals(3, analyzer.analyzeInputfully(Structures.stream(input), new DefaultTypeResolver(), null, null));
        ImportFormatInformation format = analyzer.getDataFormat();
        assertEquals("sdf", format.getFileFormat());
        assertEquals(PropertyDbType.DOUBLE, format.getPropertiesStatistic().getPropertyType("mw").getDbType());
        assertEquals("C_NAME", format.getPropertiesToColumnsMap().get("name"));
    }

    @Test
    public void recognisesSmilesAndMrv() throws Exception {
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
        assertEquals(3, analyzer.analyzeAndImport(Structures.stream(Structures.SMILES), null).size());
        assertEquals("smiles", analyzer.getDataFormat().getFileFormat());
        analyzer.analyzeInputfully(Structures.stream(Structures.MRV), null, null, null);
        assertEquals("mrv", analyzer.getDataFormat().getFileFormat());
    }
}
