/*
 * Walks a directory tree, expands tar, tar.gz, zip and jar archives (including archives nested
 * inside them) into their entries, and imports the structures of every selected file or entry into
 * ChMolecule objects tagged with where they came from. scanFolder drives the process: scanPath
 * collects StructureSource objects, extract turns archives into in-memory sources, and each source
 * goes to the task manager's executor, which calls importStructuresIfModified. A per-instance
 * cache of last-modified times is shared by those calls, so a second scan on the same scanner
 * returns molecules only from sources that are new or whose timestamp grew. Names are filtered by
 * regex include and exclude lists before anything is read.
 */
package beldetia.jchem.webservice2.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.experimental.importer.source.ImportSource;
import beldetia.jchem.experimental.importer.source.ImportSourceRecord;
import beldetia.jchem.experimental.importer.source.MRecordReaderImportSource;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.conditions.simple.SimpleField;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.util.OrderedProcessor;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderScanner {
    /**
     * Key under which each imported molecule's source name is stored in its additional data;
     * SOURCE_FIELD pairs the same name with a String type.
     */
    public static final String SOURCE_FIELD_NAME = "Source";

    public static final SimpleField<String> SOURCE_FIELD = SimpleField.byName(SOURCE_FIELD_NAME, String.class);

    private static final Logger log = LoggerFactory.getLogger(FolderScanner.class);

    /**
     * Maps a source name to the last-modified time seen at its previous import; a concurrent map
     * because it is written from the processor run on the executor in scanFolder.
     */
    private Map<String, Long> modifiedCache = new ConcurrentHashMap<String, Long>();

    private TaskManager taskManager;

    /**
     * The task manager is required; its executor runs the per-source imports in scanFolder.
     */
    public FolderScanner(TaskManager taskManager) {
        Preconditions.checkNotNull(taskManager);
        this.taskManager = taskManager;
    }

    /**
     * A byte source that can be opened repeatedly, either a file on disk or an archive entry held
     * in memory; name() serves as the cache key, as the Source tag and as the suffix that selects
     * gzip or archive handling.
     */
    private interface StructureSource {
        InputStream open() throws IOException;

        String name();

        long size();

        long lastModified();
    }

    /**
     * When the name ends with ".gz" (a case-sensitive test, unlike the lower-cased checks in
     * extract) the stream is wrapped in a gzip decoder; if the gzip header cannot be read, the raw
     * stream is closed before the exception propagates so the file handle is not left open.
     */
    private InputStream extractIs(StructureSource source) throws IOException {
        InputStream is = source.open();
        if (source.name().endsWith(".gz")) {
            try {
                is = new GZIPInputStream(is);
            } catch (IOException e) {
                is.close();
                throw e;
            }
        }
        return is;
    }

    private List<ChMolecule> importStructuresIfModified(StructureSource source) throws Exception {

        long lastModified = source.lastModified();

        // Keyed by name: plain files are named by their path under the scanned folder and archive
        // entries "archive:entry", so each source has a cache slot of its own.
        Long oldValue = modifiedCache.put(source.name(), lastModified);

        // The first sight of a name gives null and imports; a cached 1000 with a current 1000
        // returns an empty list, while a current 2000 has already replaced the cached value and
        // imports again.
        if (oldValue != null && oldValue >= lastModified) {
            return new ArrayList<ChMolecule>();
        }

        return importStructureWithMolImporter(source);

    }

    /**
     * Parses the whole stream with MolImporter, strips each molecule's file properties, wraps it
     * and records the source name under SOURCE_FIELD_NAME so callers can tell which file or
     * archive entry it came from.
     */
    private List<ChMolecule> importStructureWithMolImporter(StructureSource source) throws Exception {
        Stopwatch timer = Stopwatch.createStarted();
        InputStream is = extractIs(source);
        MolImporter importer;
        try {
            // If the format cannot be recognised the stream is closed here, since the finally
            // block below only covers an importer that was actually built.
            importer = new MolImporter(is);
        } catch (MolFormatException e) {
            is.close();
            throw e;
        }

        try {
            List<ChMolecule> mols = new ArrayList<ChMolecule>();
            MoleculeIterator moleculeIterator = importer.getMoleculeIterator();
            while (moleculeIterator.hasNext()){
                Molecule m = moleculeIterator.next();
                m.clearProperties();
                ChMolecule mol = new ChMolecule(m);
                mol.getAdditionalData().put(SOURCE_FIELD_NAME, source.name());
                mols.add(mol);
            }
            log.info("{}: {} ({})", source.name(), mols.size(), timer);
            return mols;
        } finally {
            importer.close();
        }
    }

    private List<ChMolecule> importStructuresWithImportSource(StructureSource source) throws Exception {
        Stopwatch timer = Stopwatch.createStarted();
        ImportSource importSource = new MRecordReaderImportSource(extractIs(source),0);
        try {
            List<ChMolecule> mols = new ArrayList<ChMolecule>();
            while (importSource.hasNext()) {
                ImportSourceRecord m = importSource.next();
                switch (m.getType()) {
                    case BINARY:
                        mols.add(new ChMolecule(m.getByteArray(), null));
                        break;
                    case STRING:
                        mols.add(new ChMolecule(m.getString(), null));
                        break;
                    default:
                        break;
                }
            }

            log.info("{}: {} ({})", source.name(), mols.size(), timer);
            return mols;
        } finally {
            importSource.close();
        }
    }

    private static String[] DEFAULT_EXCLUDES = new String[0];
    /**
     * Include patterns are regexes searched anywhere in the name; the single "." matches any
     * character, so by default every non-empty name passes.
     */
    private static String[] DEFAULT_INCLUDES = new String[] { "." };

    /**
     * Excludes are substring regexes too, so "pic.png" is dropped, and so is any other name that
     * contains one of these letter runs anywhere.
     */
    private String[] excludes = { "png", "gif", "jpg" };
    private String[] includes = DEFAULT_INCLUDES;

    /**
     * A name is accepted when it matches at least one include and none of the excludes; the
     * predicate is rebuilt on every call from the current arrays.
     */
    private Predicate<CharSequence> getIncludePredicate() {
        return Predicates.and(containsPatterns(includes), Predicates.not(containsPatterns(excludes)));
    }

    private boolean isIncluded(String name) {
        return getIncludePredicate().apply(name);
    }

    /**
     * ORs one Predicates.containsPattern per regex; a null or empty array yields alwaysFalse,
     * which means an empty include list lets nothing through while an empty exclude list rejects
     * nothing.
     */
    private static Predicate<CharSequence> containsPatterns(String... patterns) {
        if (patterns == null || patterns.length == 0) {
            return Predicates.alwaysFalse();
        }
        return Predicates.or(Iterables.transform(Lists.newArrayList(patterns), new Function<String, Predicate<CharSequence>>() {
            @Override
            public Predicate<CharSequence> apply(final String pattern) {
                return Predicates.containsPattern(pattern);
            }
        }));
    }

    /**
     * Returns the source itself unless its lower-cased name marks a tar, tar.gz, zip or jar
     * archive; then each non-directory, included entry is read fully into memory and passed back
     * through extract, so archives inside archives are expanded too, with names such as
     * "a.zip:b.tar:c.sdf".
     */
    private Collection<StructureSource> extract(final StructureSource source) throws ZipException, IOException {
        final List<StructureSource> sources = new ArrayList<StructureSource>();

        if (source.name().toLowerCase().endsWith(".tar.gz") || source.name().toLowerCase().endsWith(".tar")) {
            TarArchiveInputStream tarIs = new TarArchiveInputStream(
                    source.name().toLowerCase().endsWith(".tar") ? source.open() : new GZIPInputStream(source.open()));
            TarArchiveEntry entry;
            try {
                while ((entry = tarIs.getNextTarEntry()) != null) {
                    if (entry.isDirectory() || !isIncluded(entry.getName())) {
                        continue;
                    }
                    final TarArchiveEntry finalEntry = entry;
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The tar stream reports end of data at the end of the current entry, so this
                    // copies one entry only; keeping the bytes lets open() be called any number of
                    // times.
                    final long bytesCopied = ByteStreams.copy(tarIs, bos);
                    sources.addAll(extract(new StructureSource() {

                        @Override
                        public long size() {
                            return bytesCopied;
                        }

                        @Override
                        public InputStream open() throws IOException {
                            return new ByteArrayInputStream(bos.toByteArray());
                        }

                        @Override
                        public String name() {
                            return source.name() + ":" + finalEntry.getName();
                        }

                        @Override
                        public long lastModified() {
                            // Entries reuse the archive file's timestamp, so any change to the
                            // archive reimports every entry in it.
                            return source.lastModified();
                        }
                    }));
                }
            } finally {
                tarIs.close();
            }

        } else if (source.name().toLowerCase().endsWith("zip") || source.name().toLowerCase().endsWith("jar")) {

            // This branch's suffix test has no dot, so any lower-cased name ending in "zip" or
            // "jar" is read as a zip stream.
            ZipInputStream zis = new ZipInputStream(source.open());

            ZipEntry entry;
            try {
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory() || !isIncluded(entry.getName())) {
                        continue;
                    }

                    final ZipEntry finalEntry = entry;

                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // ZipInputStream likewise stops at the end of the current entry, so only this
                    // entry's bytes are buffered.
                    final long bytesCopied = ByteStreams.copy(zis, bos);
                    sources.addAll(extract(new StructureSource() {

                        @Override
                        public long size() {
                            return bytesCopied;
                        }

                        @Override
                        public InputStream open() throws IOException {
                            return new ByteArrayInputStream(bos.toByteArray());
                        }

                        @Override
                        public String name() {
                            return source.name() + ":" + finalEntry.getName();
                        }

                        @Override
                        public long lastModified() {
                            return source.lastModified();
                        }
                    }));
                }
            } finally {
                zis.close();
            }
        } else {
            // Plain files and entries that are not archives are returned unchanged.
            sources.add(source);
        }
        return sources;
    }

    /**
     * Walks the tree depth-first with an explicit stack rather than recursion; a directory whose
     * listing fails (listFiles returns null) is skipped silently. Files are filtered by name
     * before any archive is opened, so an archive's own name must pass the include and exclude
     * lists.
     */
    private Collection<StructureSource> scanPath(File rootDir) throws ZipException, IOException {
        List<StructureSource> sources = new ArrayList<StructureSource>();

        Stack<File> dirs = new Stack<File>();
        dirs.push(rootDir);

        while (!dirs.isEmpty()) {
            final File dir = dirs.pop();
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files == null) {
                    continue;
                }
                for (final File f : files) {
                    if (f.isDirectory()) {
                        dirs.push(f);
                    } else if (isIncluded(f.getName())) {

                        /*
                         * Entries of archives are treated as though they were normal files
                         */
                        sources.addAll(extract(new StructureSource() {

                            @Override
                            public long size() {
                                return f.length();
                            }

                            @Override
                            public InputStream open() throws IOException {
                                return new FileInputStream(f);
                            }

                            @Override
                            public String name() {
                                // Path relative to the scanned root, e.g. "sub/mols.sdf" for
                                // root/sub/mols.sdf; because this is the cache key, the same files
                                // scanned under a different root count as new.
                                return rootDir.toPath().relativize(f.toPath()).toString();
                            }

                            // Caches the file time for one second, so the several lastModified
                            // calls made for this file and its archive entries during one pass
                            // reach the file system at most once per second.
                            private Supplier<Long> memoizedLastModification = Suppliers.memoizeWithExpiration(new Supplier<Long>() {

                                @Override
                                public Long get() {
                                    return f.lastModified();
                                }
                            }, 1, TimeUnit.SECONDS);

                            @Override
                            public long lastModified() {
                                return memoizedLastModification.get();
                            }
                        }));
                    }
                }
            }
        }
        return sources;
    }

    /**
     * Throws IllegalArgumentException unless folder is a directory; every archive is unpacked into
     * memory during scanPath before any import starts.
     */
    public List<ChMolecule> scanFolder(final File folder) throws ZipException, IOException {
        Preconditions.checkArgument(folder.isDirectory(), "%s is not a directory!", folder);

        Collection<StructureSource> sources = scanPath(folder);

        log.info("{} files found on path: {}", sources.size(), folder);

        // Each source is imported by importStructuresIfModified on the task manager's executor;
        // the String context is not used and is passed as null below.
        OrderedProcessor<List<ChMolecule>, StructureSource, String> orderedProcessor =
                OrderedProcessor.newProcesor(
                        taskManager.getExecutor3(),
                        new ParallelProcessor.Processor<List<ChMolecule>, StructureSource, String>() {

                            @Override
                            public List<ChMolecule> process(StructureSource input, String context) throws Exception {
                                return importStructuresIfModified(input);
                            }
                        });

        Iterator<BatchResult<List<ChMolecule>>> responseIterator = orderedProcessor.createBufferedProcessorBatch(sources, null).iterator();
        List<ChMolecule> all = Lists.newArrayList();
        while (responseIterator.hasNext()) {
            try {
                BatchResult<List<ChMolecule>> response = responseIterator.next();
                // Unchanged sources contribute an empty list, so the result holds only molecules
                // from new or modified sources.
                all.addAll(response.tryGetResult());
            } catch (Exception e) {
                // sources that failed to import are skipped
            }
        }

        log.info("{} structures found on path: {}", all.size(), folder);

        return all;
    }
}
