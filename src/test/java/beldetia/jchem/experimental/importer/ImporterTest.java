/*
 * Runs the importer end to end against an in-memory H2 table and reads the rows back to check ids,
 * mapped columns and stored structure text. Each test gets a fresh connection and table from
 * createTable, and close drops them afterwards. The two run helpers build the import options from
 * a halt flag and a commit interval. They turn autocommit on only for an interval of 1 and return
 * the progress monitor so tests can check its counts.
 */
package beldetia.jchem.experimental.importer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.Structures;
import beldetia.jchem.experimental.importer.source.ImportSource;
import beldetia.jchem.experimental.importer.source.MRecordReaderImportSource;
import beldetia.util.ConnectionHandler;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ImporterTest {

    /**
     * A single SDF record whose structure block holds no atoms. The halt test shows that the
     * importer rejects it with an "empty structure" message.
     */
    private static final String EMPTY = "empty\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n"
            + "> <name>\nnothing\n\n$$$$\n";

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private Connection connection;

    @Before
    public void createTable() throws Exception {
        // The unnamed in-memory H2 database exists only while this connection is open, so closing
        // it in close discards the table between tests.
        connection = DriverManager.getConnection("jdbc:h2:mem:");
        Statement statement = connection.createStatement();
        statement.execute("CREATE TABLE drugs (cd_id INT AUTO_INCREMENT PRIMARY KEY, cd_structure CLOB, "
                + "name VARCHAR(50), mw DOUBLE)");
        statement.close();
    }

    @After
    public void close() throws Exception {
        connection.close();
        executor.shutdown();
    }

    private ImportProgressMonitor run(String sdf, boolean haltOnError, int commitInterval) throws Exception {
        return run(new MRecordReaderImportSource(Structures.stream(sdf)), haltOnError, commitInterval);
    }

    private ImportProgressMonitor run(ImportSource source, boolean haltOnError, int commitInterval) throws Exception {
        // Autocommit is on only when each record is committed alone. With a larger interval, rows
        // from a batch that fails can be rolled back together.
        connection.setAutoCommit(commitInterval == 1);
        Importer importer = new Importer(source, new ConnectionHandler(connection), "drugs",
                new ImportOptions(haltOnError, false, false, false, null, commitInterval), executor,
                new SimpleImportPropertyHelper(ImmutableMap.of("name", "name", "mw", "mw")));
        ImportProgressMonitor monitor = new ImportProgressMonitor();
        importer.setProgressMonitor(monitor);
        importer.run();
        return monitor;
    }

    private List<String> rows() throws SQLException {
        List<String> rows = Lists.newArrayList();
        // Each row becomes "id name mw flag", where the flag only records whether the stored
        // structure text contains the molfile end line.
        ResultSet result = connection.createStatement().executeQuery("SELECT cd_id, name, mw, cd_structure FROM drugs");
        while (result.next()) {
            rows.add(result.getInt(1) + " " + result.getString(2) + " " + result.getDouble(3) + " "
                    + result.getString(4).contains("M  END"));
        }
        return rows;
    }

    @Test
    public void importsRecordsWithTheirColumns() throws Exception {
        // Halts on error and commits every record, so the two sample records land in rows 1 and 2.
        ImportProgressMonitor monitor = run(Structures.SDF, true, 1);
        assertEquals(Lists.newArrayList("1 ethanol 46.0 true", "2 benzene 78.11 true"), rows());
        assertEquals(2, monitor.getSuccessful());
        assertArrayEquals(new int[]{1, 2}, monitor.getImported());
    }

    @Test
    public void aSourceWithoutFormatDetectionRecognisesItsFormat() throws Exception {
        run(new MRecordReaderImportSource(Structures.stream(Structures.SDF), 0), true, 1);
        assertEquals(Lists.newArrayList("1 ethanol 46.0 true", "2 benzene 78.11 true"), rows());
    }

    @Test
    public void failedRecordRollsBackItsBatchAndTheImportGoesOn() throws Exception {
        // Cuts the sample after ethanol's "$$$$" plus its newline (hence the +5), so the two
        // records can be rearranged.
        String ethanol = Structures.SDF.substring(0, Structures.SDF.indexOf("$$$$") + 5);
        String benzene = Structures.SDF.substring(ethanol.length());
        // The input order is ethanol, benzene, ethanol, EMPTY, benzene. With interval 2 the
        // batches are (1,2), (3,4) and (5). The bad fourth record rolls back the third as well, so
        // id 3 is spent and the last benzene gets id 4. The monitor counts three successes and two
        // failures, the rolled-back ethanol among the failures.
        ImportProgressMonitor monitor = run(Structures.SDF + ethanol + EMPTY + benzene, false, 2);
        assertEquals(Lists.newArrayList("1 ethanol 46.0 true", "2 benzene 78.11 true", "4 benzene 78.11 true"), rows());
        assertEquals(3, monitor.getSuccessful());
        assertEquals(2, monitor.getFailed());
    }

    @Test
    public void haltOnErrorStopsTheImport() throws Exception {
        try {
            // The bad record comes third, so the first batch of two is committed before the
            // failure stops the run, and only those two rows remain.
            run(Structures.SDF + EMPTY + Structures.SDF, true, 2);
            throw new AssertionError("import went on");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("empty structure"));
        }
        assertEquals(2, rows().size());
    }

    @Test
    public void constructorChecksItsArguments() throws Exception {
        // Each pair of table name and commit interval, given with a null property helper, must
        // make the constructor throw IllegalArgumentException. Acceptance of either pair fails the
        // test.
        for (Object[] args : new Object[][]{{"drugs", 2}, {"", 1}}) {
            try {
                new Importer(new MRecordReaderImportSource(Structures.stream(Structures.SDF)),
                        new ConnectionHandler(connection), (String) args[0],
                        new ImportOptions(true, false, false, false, null, (Integer) args[1]), executor, null);
                throw new AssertionError("accepted " + args[0]);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }
}
