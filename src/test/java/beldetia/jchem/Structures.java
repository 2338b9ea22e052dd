/*
 * Test fixtures: small SDF, SMILES and MRV texts plus helpers that put the import and table
 * resources together with a given SimpleDbHandler and TaskManager, outside any servlet container.
 * molfile builds each SDF record, importDrugs loads three molecules into a table named drugs, and
 * waitForImport polls the task manager for background imports.
 */
package beldetia.jchem;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.SimpleDbHandler;
import beldetia.jchem.simpledb.resources.ChImportableSimpleDb;
import beldetia.jchem.simpledb.resources.SimpleTableResource;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2common.dto.ImportParameters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Small structure files and the resources joined as the program joins them.
 */
public class Structures {

    /**
     * Two SDF records, each a molfile, then name, mw and logp fields and the $$$$ terminator; mw
     * is 46 and 78.11 and logp -0.3 and 2, so each numeric field mixes whole and fractional
     * values.
     */
    public static final String SDF = molfile("ethanol", "CCO") + "> <name>\nethanol\n\n> <mw>\n46\n\n> <logp>\n-0.3\n\n$$$$\n"
            + molfile("benzene", "c1ccccc1") + "> <name>\nbenzene\n\n> <mw>\n78.11\n\n> <logp>\n2\n\n$$$$\n";

    /**
     * One SMILES per line, with the name after a space.
     */
    public static final String SMILES = "CCO ethanol\nc1ccccc1 benzene\nCC(=O)C acetone\n";

    public static final String MRV = "<mrv>\n<molecule name=\"water\">\n"
            + "  <atom element=\"O\" charge=\"0\" hydrogens=\"2\" aromatic=\"false\"/>\n"
            + "  <property name=\"bp\">100</property>\n</molecule>\n</mrv>\n";

    public static String molfile(String name, String smiles) {
        try {
            // Converts the SMILES to molfile text and replaces its first line, the title line of a
            // molfile, with name; everything from the first newline on is kept.
            String molfile = MolExporter.exportToFormat(MolImporter.importMol(smiles), "mol");
            return name + molfile.substring(molfile.indexOf('\n'));
        } catch (Exception e) {
            // Unchecked, so the method can initialise static fields such as SDF, where checked
            // exceptions are not allowed.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The request URIs of a resource served at http://localhost/rest/.
     */
    public static UriInfo uriInfo() {
        // getBaseUri returns the base and every other UriInfo method returns a new UriBuilder on
        // it, so a method declared to return any other type throws ClassCastException.
        return (UriInfo) Proxy.newProxyInstance(Structures.class.getClassLoader(), new Class<?>[]{UriInfo.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        URI base = URI.create("http://localhost/rest/");
                        return "getBaseUri".equals(method.getName()) ? base : UriBuilder.fromUri(base);
                    }
                });
    }

    /**
     * JSON imports go on in the background; their monitor tells when they are done.
     */
    public static void waitForImport(TaskManager taskManager, String monitorId) throws InterruptedException {
        // At most 500 polls 10 ms apart, about five seconds; if the monitor is still unfinished
        // the method returns without error.
        for (int i = 0; i < 500 && !taskManager.getProgress(monitorId).isFinished(); i++) {
            Thread.sleep(10);
        }
    }

    public static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The SDF and acetone, imported into a new table named drugs.
     */
    public static void importDrugs(SimpleDbHandler handler, TaskManager taskManager) throws Exception {
        ImportParameters parameters = new ImportParameters();
        parameters.setTableName("drugs");
        // Acetone is appended after the SDF with name and mw but no logp, so the stream holds
        // three records; a fresh ImportMonitorWrapper progress from the task manager is passed in.
        importer(handler, taskManager, null).importMolecules(parameters, stream(SDF + molfile("acetone", "CC(C)=O")
                + "> <name>\nacetone\n\n> <mw>\n58.08\n\n$$$$\n"),
                null, taskManager.createNewProgress(ImportMonitorWrapper.class), true);
    }

    /**
     * Imports into a new table of the handler, or into the named table.
     */
    public static ChImportableSimpleDb importer(final SimpleDbHandler handler, final TaskManager taskManager,
            final String targetTable) {
        return new ChImportableSimpleDb() {
            @Override
            protected SimpleDbHandler getDbHandler() {
                return handler;
            }

            @Override
            protected TaskManager getTaskManager() {
                return taskManager;
            }

            @Override
            protected String getDbConfigName() {
                return null;
            }

            @Override
            protected String getTargetTableName() {
                return targetTable;
            }
        };
    }

    public static SimpleTableResource table(String dbConfigName, String tableName, SimpleDbHandler handler,
            TaskManager taskManager) {
        // Each call builds its own FieldMapper and GlobalCache.
        return new SimpleTableResource(dbConfigName, tableName, handler, taskManager, new FieldMapper(),
                new GlobalCache()) {
            @Override
            public UriBuilder prepareExportResourceUriBuilder(UriInfo uriInfo, Map<String, Object> parameters) {
                // Ignores uriInfo and parameters; the URI depends only on tableName, so drugs
                // gives a URI ending in /table/drugs.
                return UriBuilder.fromUri("http://localhost/table/" + tableName);
            }
        };
    }
}
