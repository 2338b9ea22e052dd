/*
 * Checks reading structure files from disk and streams: FolderScanner walking a folder of plain,
 * gzip, zip and tar.gz files, MoleculeList counting molecules in a file, a zip or a stream, and
 * MoleculeIterator exposing each record's data fields. The scanner runs repeatedly on one folder
 * to check that files already read are skipped and that open file handles do not pile up.
 */
package beldetia.jchem.webservice2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.Structures;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.webservice2.util.importutil.MoleculeIterator;
import beldetia.jchem.webservice2.util.importutil.MoleculeRecord;
import beldetia.jchem.ws2base.dto.ChMolecule;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StructureFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a zip with a single entry into the temporary folder root; the file is only complete
     * once close has finished the entry and the archive.
     */
    private File zip(String name, String entry, String content) throws Exception {
        File file = folder.newFile(name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry(entry));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    @Test
    public void scanFolderReadsPlainGzipZipAndTarFilesOnce() throws Exception {
        File dir = folder.newFolder("scan");
        Files.write("CCO\n", new File(dir, "a.smi"), Charsets.UTF_8);
        // A same-named file in a subfolder, even with the same modification time, must still be
        // read as a separate source.
        File sameName = new File(folder.newFolder("scan", "sub"), "a.smi");
        Files.write("CCC\n", sameName, Charsets.UTF_8);
        sameName.setLastModified(new File(dir, "a.smi").lastModified());
        OutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(dir, "b.sdf.gz")));
        gz.write(Structures.SDF.getBytes(StandardCharsets.UTF_8));
        gz.close();
        // newFile creates c.zip in the folder root, so it is moved into the scanned folder.
        Files.move(zip("c.zip", "c.smi", "CCN\nCCCN\n"), new File(dir, "c.zip"));
        byte[] tarred = "c1ccccc1\n".getBytes(StandardCharsets.UTF_8);
        TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GZIPOutputStream(new FileOutputStream(new File(dir, "d.tar.gz"))));
        TarArchiveEntry entry = new TarArchiveEntry("d.smi");
        // Tar headers record each entry's size, so it has to be set before the data is written.
        entry.setSize(tarred.length);
        tar.putArchiveEntry(entry);
        tar.write(tarred);
        tar.closeArchiveEntry();
        tar.close();
        // A file whose extension is not a structure format yields no molecules.
        Files.write("not an image", new File(dir, "e.png"), Charsets.UTF_8);

        FolderScanner scanner = new FolderScanner(new TaskManager());
        Set<Object> sources = Sets.newHashSet();
        List<ChMolecule> molecules = scanner.scanFolder(dir);
        for (ChMolecule mol : molecules) {
            sources.add(mol.getAdditionalData().get(FolderScanner.SOURCE_FIELD_NAME));
        }
        // One molecule from each a.smi, two from the SDF inside b.sdf.gz, two from c.zip and one
        // from d.tar.gz make 7; e.png adds none. Sources are relative paths, and archive entries
        // are named archive:entry.
        assertEquals(7, molecules.size());
        assertEquals(ImmutableSet.<Object>of("a.smi", "sub" + File.separator + "a.smi", "b.sdf.gz", "c.zip:c.smi",
                "d.tar.gz:d.smi"), sources);
        // A second scan of unchanged files returns nothing.
        assertEquals(0, scanner.scanFolder(dir).size());
        // Every scan opens the archives again, and closes them.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            scanner.scanFolder(dir);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void moleculeListFromFileZipAndStream() throws Exception {
        File sdf = folder.newFile("list.sdf");
        Files.write(Structures.SDF, sdf, Charsets.UTF_8);
        // Two molecules from the SDF file, three from the SMILES entry inside the zip, one from
        // the MRV stream.
        assertEquals(2, new MoleculeList(sdf).size());
        assertEquals(3, new MoleculeList(zip("list.zip", "list.smi", Structures.SMILES)).size());
        assertEquals(1, new MoleculeList(Structures.stream(Structures.MRV)).size());
    }

    @Test
    public void moleculeIteratorGivesTheRecordAttributes() throws Exception {
        List<Object> names = Lists.newArrayList();
        // Each record carries its SDF data fields as attributes, read here in file order.
        MoleculeIterator iterator = new MoleculeIterator(Structures.stream(Structures.SDF));
        while (iterator.hasNext()) {
            MoleculeRecord record = iterator.next();
            names.add(record.getAttributes().get("name"));
        }
        assertEquals(Lists.<Object>newArrayList("ethanol", "benzene"), names);
    }
}
