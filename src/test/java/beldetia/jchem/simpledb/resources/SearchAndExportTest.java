/*
 * Checks search and export over a three-row drugs table (ethanol, benzene and acetone, acetone
 * having id 3) that setUp imports afresh for each test. Searches go through SimpleTableResource
 * with a filter, an ordering, paging and column display rules; exports go through the same
 * resource in MRV, SDF, SMILES, CSV, TSV and Excel formats, and the output is parsed back to check
 * its content. One test skips the resource and pages through the table's export iterator directly.
 */
package beldetia.jchem.simpledb.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.jchem.Structures;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.DatabaseProviderWrapper;
import beldetia.jchem.simpledb.SimpleInMemoryDbHandler;
import beldetia.jchem.simpledb.conditions.simple.SimpleField;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.simpledb.v2.SimpleDbHandlerWrapper;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.JsonResult;
import beldetia.jchem.ws2common.dto.MolExportRequest;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.mapping.dto.BatchResultSet;

import beldetia.license.LicenseException;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

public class SearchAndExportTest {

    private final TaskManager taskManager = new TaskManager();
    private final SimpleInMemoryDbHandler handler = new SimpleInMemoryDbHandler(taskManager);
    /**
     * Built in setUp over the plain handler; searchFiltersOrdersPagesAndShowsColumns replaces it
     * with a table reached through provider wrappers.
     */
    private SimpleTableResource table;

    @Before
    public void importDrugs() throws Exception {
        Structures.importDrugs(handler, taskManager);
        table = Structures.table(null, "drugs", handler, taskManager);
    }

    /**
     * Pulls one field from every returned row via tryGetResult, which throws instead of returning
     * when that cell holds a failure.
     */
    private static List<Object> column(JsonResult result, String name) throws Exception {
        List<Object> values = Lists.newArrayList();
        for (BatchResultSet row : result.getData()) {
            values.add(row.get(name).tryGetResult());
        }
        return values;
    }

    @Test
    public void searchFiltersOrdersPagesAndShowsColumns() throws Exception {
        // The same handler reached through SimpleDbHandlerWrapper and DatabaseProviderWrapper, so
        // the search is checked across those adapters.
        table = Structures.table(null, "drugs", new DatabaseProviderWrapper(new SimpleDbHandlerWrapper(handler)),
                taskManager);
        MolRequest request = new MolRequest();
        // Only ethanol and acetone are below 70; ordering by -mw puts acetone first, and a page of
        // size 1 from offset 0 returns just it, so total is 2 and hasMore is true.
        request.getFilter().setConditions(new JsonParser().parse("{\"mw\":{\"$lt\":70}}"));
        request.getFilter().setOrderBy("-mw");
        request.setPaging(new PagingRequest(0, 1));
        // An excluded column disappears both from the row maps and from the headers list checked
        // below.
        request.getDisplay().getExclude().add("logp");
        JsonResult result = table.search(request, Structures.uriInfo());
        assertEquals(2, result.getTotal());
        assertTrue(result.isHasMore());
        assertEquals(ImmutableList.<Object>of("acetone"), column(result, "name"));
        assertEquals(ImmutableList.<Object>of(3), column(result, "cd_id"));
        assertEquals(ImmutableList.<Object>of("CC(C)=O"), column(result, "cd_structure"));
        assertFalse(result.getData().get(0).containsKey("logp"));
        List<String> headers = Lists.newArrayList();
        for (HeaderInfo header : (List<HeaderInfo>) result.getHeaders()) {
            headers.add(header.getName());
        }
        assertEquals(ImmutableList.of("cd_id", "cd_structure", "name", "mw"), headers);

        request = new MolRequest();
        // With include given, only the listed columns come back; forceInclude adds cd_id, and it
        // is placed before name in the row's key order.
        request.getDisplay().getInclude().add("name");
        request.getDisplay().getForceInclude().add("cd_id");
        assertEquals(ImmutableList.of("cd_id", "name"),
                Lists.newArrayList(table.search(request, Structures.uriInfo()).getData().get(0).keySet()));
    }

    /**
     * Exports the whole table in format with logp always excluded, and returns the bytes as
     * ISO-8859-1 text; that charset maps each byte to one char, so getBytes with it restores
     * binary Excel output exactly.
     */
    private String export(String format, Boolean excludeCalculatedColumns) throws Exception {
        MolExportRequest request = new MolExportRequest();
        request.setFormat(format);
        request.setExcludeCalculatedColumns(excludeCalculatedColumns);
        request.getDisplay().getExclude().add("logp");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table.export(request, null).write(out);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void exportsInTextFormats() throws Exception {
        // A null format gives MRV output.
        String mrv = export(null, null);
        assertEquals(3, new MolListCount(mrv).count);
        assertTrue(mrv.contains("<property name=\"name\">acetone</property>"));
        assertFalse(mrv.contains("logp"));
        String sdf = export("sdf", null);
        // Splitting three records on the $$$$ terminator gives four pieces, hence the minus one.
        assertEquals(3, sdf.split("\\$\\$\\$\\$").length - 1);
        assertTrue(sdf.contains("> <mw>\n58.08"));
        assertEquals("CCO\nC1=CC=CC=C1\nCC(C)=O\n", export("smiles", null));
        // With calculated columns excluded the CSV keeps only the structure, name and mw columns,
        // quoting every value; ethanol's mw is written as 46.
        assertTrue(export("csv", true).startsWith("\"STRUCTURE\",\"name\",\"mw\"\n\"CCO\",\"ethanol\",\"46\"\n"));
        assertTrue(export("tsv", null).startsWith("\"STRUCTURE\"\t\"name\"\t\"mw\"\n"));
    }

    @Test
    public void exportWithAFilterAndAnOrder() throws Exception {
        // Pages through the table's export iterator with a page size of 1, the condition mw < 70.0
        // and a descending mw order; each page must hold exactly one molecule or getOnlyElement
        // throws.
        CloseableIterator<List<ChMolecule>> pages = new SimpleDbHandlerWrapper(handler).getDatabase(null)
                .getTable("drugs").exportData(1, SimpleField.byName("mw", Double.class).lessThan(70.0),
                        Order.by(SimpleField.byName("mw", Object.class), Order.SortDirection.DESCENDING));
        List<Object> names = Lists.newArrayList();
        while (pages.hasNext()) {
            names.add(Iterables.getOnlyElement(pages.next()).getAdditionalData().get("name"));
        }
        assertEquals(ImmutableList.<Object>of("acetone", "ethanol"), names);
    }

    /**
     * Counts the molecules of an mrv document.
     */
    private static class MolListCount {
        final int count;

        /**
         * Each "<molecule" occurrence adds one piece to the split, so a document with three
         * molecules splits into four and counts 3.
         */
        MolListCount(String mrv) {
            count = mrv.split("<molecule").length - 1;
        }
    }

    @Test
    public void excelExportsHaveAPicturePerStructure() throws Exception {
        for (String format : ImmutableList.of("xls", "xlsx")) {
            // WorkbookFactory detects the format itself, so the same code reads both the xls and
            // the xlsx output.
            Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(
                    export(format, null).getBytes(StandardCharsets.ISO_8859_1)));
            Sheet sheet = workbook.getSheet("drugs");
            // Column 0 is headed STRUCTURE and column 1 carries the structure as text (CCO in row
            // 1) under an unchecked header; name and mw follow in columns 2 and 3.
            assertEquals("STRUCTURE", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("name", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("mw", sheet.getRow(0).getCell(3).getStringCellValue());
            // getLastRowNum is zero-based, so 3 means the header plus three data rows; one picture
            // is embedded per structure.
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("CCO", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("acetone", sheet.getRow(3).getCell(2).getStringCellValue());
            assertEquals(3, workbook.getAllPictures().size());
        }
    }

    @Test
    public void structureValuedColumnsInCsvAndExcel() throws Exception {
        // Adds a fourth row whose reagent field holds a molecule object rather than text, and
        // which has no mw.
        handler.setMolecule(null, "drugs", null, "CCCl", ImmutableMap.<String, Object>of("name", "chloroethane",
                "reagent", MolImporter.importMol("Cl")));
        // In CSV the missing mw becomes an empty unquoted field and the reagent molecule is
        // written as its SMILES.
        assertTrue(export("csv", null).endsWith("\"CCCl\",\"chloroethane\",,\"Cl\"\n"));
        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(
                export("xlsx", null).getBytes(StandardCharsets.ISO_8859_1)));
        Sheet sheet = workbook.getSheet("drugs");
        // The reagent header sits in column 4 and its text in column 5, so a structure column
        // takes two cells like the main structure; pictures grow from 3 to 5, four for the main
        // structures and one for the reagent.
        assertEquals("reagent", sheet.getRow(0).getCell(4).getStringCellValue());
        assertEquals("Cl", sheet.getRow(4).getCell(5).getStringCellValue());
        assertEquals(5, workbook.getAllPictures().size());
    }

    @Test(expected = LicenseException.class)
    public void excelDocumentExportNeedsALicence() throws Exception {
        // The xls:jchem format throws LicenseException here.
        export("xls:jchem", null);
    }
}
