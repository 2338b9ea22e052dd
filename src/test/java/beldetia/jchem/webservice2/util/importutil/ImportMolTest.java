/*
 * Checks ImportMol driving a GenericImportApi: it asks the api for a target table, hands it the
 * parsed source and records the outcome in the task progress. The api here builds a table
 * descriptor from the parameters and the detected format, and collects every molecule into a list
 * instead of writing to a database. JUnit creates a new test instance for each test, so the list
 * starts empty each time.
 */
package beldetia.jchem.webservice2.util.importutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jchem.Structures;
import beldetia.jchem.experimental.importer.format.ImportFormatInformation;
import beldetia.jchem.experimental.importer.source.ChMoleculeIterator;
import beldetia.jchem.experimental.importer.source.ImportSource;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.webservice2.util.importapi.GenericImportApi;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTask;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ImportMolTest {

    /**
     * A target that keeps the imported molecules in a list.
     */
    private final List<ChMolecule> imported = Lists.newArrayList();

    /**
     * createOrGetTable names the target from the table name and the file format, so drugs and sdf
     * give drugs-sdf; doImport drains the source into imported and returns the iterator's property
     * statistics.
     */
    private final GenericImportApi<DbAndTableInfo, UpdatingImportProgress, ImportParameters> api =
            new GenericImportApi<DbAndTableInfo, UpdatingImportProgress, ImportParameters>() {
                @Override
                public DbAndTableInfo createOrGetTable(ImportFormatInformation importFormatInfo,
                        ImportParameters importParameters, boolean createNew) {
                    return new DbAndTableInfo("db", new TableInfo(importParameters.getTableName() + "-"
                            + importFormatInfo.getFileFormat(), null, null));
                }

                @Override
                public PropertiesStatistics doImport(DbAndTableInfo targetTable, ImportSource importSource,
                        TaskProgress<? extends UpdatingImportProgress> progress, ImportFormatInformation formatInfo,
                        ImportParameters importParameters) throws Exception {
                    // Yields one ChMolecule per record of the source; its statistics are read
                    // after the loop, once every record has been seen.
                    ChMoleculeIterator molecules = new ChMoleculeIterator(importSource);
                    while (molecules.hasNext()) {
                        imported.add(molecules.next());
                    }
                    return molecules.getPropertiesStatistics();
                }

                @Override
                public ImportTask<Void, UpdatingImportProgress> getPostProcessTask(TaskManager taskManager,
                        PropertiesStatistics propertiesStatistics, BackgroundTask<?, UpdatingImportProgress> createTableTask,
                        TaskProgress<? extends UpdatingImportProgress> progress, ImportParameters importParameters) {
                    // No post-processing task runs for this target.
                    return null;
                }

                @Override
                public double getPostProcessPercent() {
                    return 10;
                }
            };

    @Test
    public void importsIntoTheTargetThatTheApiCreates() throws Exception {
        TaskManager taskManager = new TaskManager();
        ImportParameters parameters = new ImportParameters();
        parameters.setTableName("drugs");
        TaskProgress<ImportMonitorWrapper> progress = taskManager.createNewProgress(ImportMonitorWrapper.class);
        // importDataFully returns the target the api created, and only after the import has ended,
        // so the progress is already finished.
        DbAndTableInfo target = new ImportMol<DbAndTableInfo, UpdatingImportProgress, ImportParameters>(taskManager, api)
                .importDataFully(Structures.stream(Structures.SDF), null, parameters, progress, true);
        assertEquals("drugs-sdf", target.getTableInfo().getName());
        // The progress data holds the same target that was returned.
        assertEquals(target, progress.getData().getTarget());
        assertTrue(progress.isFinished());
        assertEquals(2, imported.size());
        // The first SDF record's mw arrives as an Integer, since assertEquals(46, Object) boxes 46
        // to Integer.
        assertEquals(46, imported.get(0).getAdditionalData().get("mw"));
    }

    /**
     * The timeout turns a hang into a test failure should the error never reach the caller.
     */
    @Test(timeout = 10000)
    public void aFailingProviderFailsTheImport() throws Exception {
        TaskManager taskManager = new TaskManager();
        // Writes one molecule and then throws, so the failure happens after data has started to
        // flow.
        ImportMoleculeProvider provider = new ImportMoleculeProvider() {
            @Override
            public PropertiesStatistics writeMolecules(MoleculeOutputStream out, ImportCallback callback) throws Exception {
                out.write(new ChMolecule("CCO", null), null);
                throw new IllegalStateException("source gone");
            }

            @Override
            public Map<String, HeaderInfo> getColumnHeaders() {
                return null;
            }
        };
        try {
            new ImportMol<DbAndTableInfo, UpdatingImportProgress, ImportParameters>(taskManager, api).importDataFully(
                    provider, new ImportParameters(), taskManager.createNewProgress(ImportMonitorWrapper.class), true);
            fail("the import succeeded");
        } catch (Exception e) {
            // The exception may arrive wrapped, so only its string form is checked for the
            // original message.
            assertTrue(String.valueOf(e), String.valueOf(e).contains("source gone"));
        }
        // The molecule written before the throw still reached the api's list.
        assertEquals(1, imported.size());
    }
}
