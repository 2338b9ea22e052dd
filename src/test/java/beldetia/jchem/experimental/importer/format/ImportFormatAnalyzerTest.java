/*
 * Feeds SDF, SMILES and MRV text through the format analyzer and checks the detected format, the
 * record count, property types and the proposed column names. The last test wraps the input in a
 * stream that fails after a fixed number of bytes. It checks that a read error past the analysed
 * look-ahead reaches whoever drains the stream that analyzeInput returns.
 */
package beldetia.jchem.experimental.importer.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import beldetia.jchem.Structures;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.ws2common.experimental.importer.PropertyDbType;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.junit.Test;

public class ImportFormatAnalyzerTest {

    @Test
    public void recognisesTheFormatAndSkipsABadRecord() throws Exception {
        // Two good sample records, then one whose counts line is unreadable, then acetone. The
        // analyzer is expected to count the three good records and skip the broken one.
        String input = Structures.SDF + "broken\n  no counts line\n\n> <name>\nbroken\n\n$$$$\n"
                + Structures.molfile("acetone", "CC(C)=O") + "> <name>\nacetone\n\n$$$$\n";
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
        assertEquals(3, analyzer.analyzeInputfully(Structures.stream(input), new DefaultTypeResolver(), null, null));
        ImportFormatInformation format = analyzer.getDataFormat();
        assertEquals("sdf", format.getFileFormat());
        assertEquals(PropertyDbType.DOUBLE, format.getPropertiesStatistic().getPropertyType("mw").getDbType());
        // The property "name" gets a prefixed, upper-cased column name, in the same form as the
        // SQL name generator's output.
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

    @Test
    public void keysThatTruncateAlikeGetTheirOwnColumns() throws Exception {
        // Both keys share their first 28 characters. Cut to 30 characters with the C_ prefix, as
        // the long name in UniqueNameGeneratorTest is, both would become
        // C_A_VERY_LONG_PROPERTY_NAME_NU, so the generator has to tell them apart.
        String input = Structures.molfile("ethanol", "CCO") + "> <a_very_long_property_name_number_1>\n1\n\n$$$$\n"
                + Structures.molfile("benzene", "c1ccccc1") + "> <a_very_long_property_name_number_2>\n2\n\n$$$$\n";
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
        analyzer.analyzeInputfully(Structures.stream(input), null, null, null);
        Map<String, String> columns = analyzer.getDataFormat().getPropertiesToColumnsMap();
        assertNotEquals(columns.get("a_very_long_property_name_number_1"), columns.get("a_very_long_property_name_number_2"));
    }

    @Test(expected = IOException.class)
    public void aReadFailureAfterTheAnalysisReachesTheReader() throws Exception {
        // Serves twenty copies of the sample, but only up to 4096 bytes in total. Any read after
        // that throws.
        InputStream failing = new FilterInputStream(Structures.stream(Strings.repeat(Structures.SDF, 20))) {
            private int read = 0;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (read >= 4096) {
                    throw new IOException("disk gone");
                }
                // Clamps each read so that the running total stops exactly at 4096, which makes
                // the following read call the one that throws.
                int count = super.read(b, off, Math.min(len, 4096 - read));
                read += count;
                return count;
            }
        };
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
        // With a 1024-byte look-ahead, the analysis ends well before the 4096-byte limit. The
        // IOException therefore has to surface while ByteStreams drains the returned stream.
        analyzer.setLookAheadBufferSize(1024);
        ByteStreams.toByteArray(analyzer.analyzeInput(failing, null, null));
    }
}
