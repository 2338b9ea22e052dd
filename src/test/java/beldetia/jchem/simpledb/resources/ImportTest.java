/*
 * Checks importing structure text into the in-memory handler: new tables from SDF, SMILES and MRV
 * input, inline JSON items and server-side files added to an existing table, and duplicate
 * filtering. A TaskManager and a SimpleInMemoryDbHandler are created per test instance, and JUnit
 * makes a new instance for each test, so every test starts with no tables. Imports started through
 * importJson run as tasks keyed by a monitor id, and the test waits on that id before it reads row
 * counts.
 */
package beldetia.jchem.simpledb.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.jchem.Structures;
import beldetia.jchem.importer.AbstractImportService;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.SimpleInMemoryDbHandler;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportTest {

    /**
     * Gives each test its own folder, which JUnit deletes afterwards; it holds the served file and
     * the server file folders.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TaskManager taskManager = new TaskManager();
    /**
     * The same task manager is passed to every importer and table built here, so
     * Structures.waitForImport can find their tasks by monitor id.
     */
    private final SimpleInMemoryDbHandler handler = new SimpleInMemoryDbHandler(taskManager);

    /**
     * Imports content as a new table called name through the shared handler, with duplicate
     * filtering set as asked; the response describes the created table.
     */
    private ImportResultResponse importNew(String name, String content, boolean duplicateFiltering) throws Exception {
        ImportParameters parameters = new ImportParameters();
        parameters.setTableName(name);
        parameters.setDuplicateFiltering(duplicateFiltering);
        return Structures.importer(handler, taskManager, null).importMolecules(parameters, Structures.stream(content),
                null, taskManager.createNewProgress(ImportMonitorWrapper.class), true);
    }

    /**
     * Queries one row starting at position row (zero-based, so 1 is the second molecule) and
     * returns one of its additional fields.
     */
    private Object value(String table, int row, String field) {
        return handler.query(null, table, row, 1, null).getPage().get(0).getAdditionalData().get(field);
    }

    @Test
    public void sdfSmilesAndMrvIntoNewTables() throws Exception {
        ImportResultResponse response = importNew("drugs", Structures.SDF, false);
        assertEquals("drugs", response.getTable().getName());
        assertEquals(2, handler.rowCount(null, "drugs"));
        Map<String, HeaderInfo> headers = handler.listHeaderInfos(null, "drugs");
        assertEquals(FieldType.TEXT, headers.get("name").getType());
        assertEquals(FieldType.DOUBLE, headers.get("mw").getType());
        // Zero-based position 1 is the second SDF record; its mw comes back as a Double equal to
        // 78.11.
        assertEquals(78.11, value("drugs", 1, "mw"));

        importNew("smiles", Structures.SMILES, false);
        assertEquals(3, handler.rowCount(null, "smiles"));
        importNew("mrv", Structures.MRV, false);
        assertEquals(FieldType.INTEGER, handler.listHeaderInfos(null, "mrv").get("bp").getType());
        // assertEquals(100, value) boxes 100 to Integer, so this also checks that an INTEGER
        // column hands back Integer values rather than Long or Double.
        assertEquals(100, value("mrv", 0, "bp"));
    }

    @Test
    public void jsonImportOfItemsAndOfAServerFile() throws Exception {
        importNew("drugs", Structures.SDF, false);
        SimpleTableResource table = Structures.table(null, "drugs", handler, taskManager);
        ImportData items = new ImportData();
        ImportData.ImportItem item = new ImportData.ImportItem();
        item.setStructure("CCN");
        item.setAdditionalData(ImmutableMap.<String, Object>of("name", "ethylamine", "mw", 45.08));
        items.setData(ImmutableList.of(item));
        // The monitor id names the background task, which lets waitForImport block until this row
        // is in.
        items.setMonitorId("inline");
        table.importJson(items);
        Structures.waitForImport(taskManager, "inline");
        assertEquals(3, handler.rowCount(null, "drugs"));
        assertEquals("ethylamine", value("drugs", 2, "name"));

        File file = folder.newFile("more.smi");
        Files.write(Structures.SMILES, file, Charsets.UTF_8);
        ImportData serverFile = new ImportData();
        serverFile.setServerFilePath(file.getPath());
        serverFile.setMonitorId("file");
        // Points the allowed server file folder at an empty sibling folder, so more.smi lies
        // outside it and importJson must reject it before any row is added.
        System.setProperty(AbstractImportService.SERVER_FILE_FOLDER_PROPERTY, folder.newFolder("served").getPath());
        try {
            table.importJson(serverFile);
            fail("a file outside the server file folder was imported");
        } catch (IllegalArgumentException expected) {
            assertEquals(3, handler.rowCount(null, "drugs"));
        }
        // The folder root contains more.smi, so the same request is now accepted; the finally
        // clears the system property so it cannot leak into other tests in the same JVM.
        System.setProperty(AbstractImportService.SERVER_FILE_FOLDER_PROPERTY, folder.getRoot().getPath());
        try {
            table.importJson(serverFile);
        } finally {
            System.clearProperty(AbstractImportService.SERVER_FILE_FOLDER_PROPERTY);
        }
        Structures.waitForImport(taskManager, "file");
        // Two SDF rows plus one inline row make 3, and the three SMILES molecules from the file
        // bring it to 6.
        assertEquals(6, handler.rowCount(null, "drugs"));
    }

    @Test
    public void duplicateFilteredImportKeepsOneRowPerStructure() throws Exception {
        // Five lines but only three distinct structures: the two ethanol SMILES and the two
        // benzene forms each collapse to one row, leaving ethanol, benzene and ethylamine.
        importNew("unique", "CCO\nOCC\nc1ccccc1\nC1=CC=CC=C1\nCCN\n", true);
        assertEquals(3, handler.rowCount(null, "unique"));
        try {
            // Updating by an id that no row has throws IllegalArgumentException instead of
            // inserting.
            handler.setMolecule(null, "unique", 99, "CCCl", null);
            fail("a missing row was updated");
        } catch (IllegalArgumentException expected) {
            // A null id inserts, and the id returned is 4 right after the three kept rows, so the
            // dropped duplicates used up no ids.
            assertEquals(Integer.valueOf(4), handler.setMolecule(null, "unique", null, "CCCl", null));
        }
    }
}
