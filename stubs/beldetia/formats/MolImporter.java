/*
 * Stand-in for the structure importer of the structure toolkit, which no registry serves: reads
 * molecules one record at a time, recognising the format from the content when none is given.
 */
package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

public class MolImporter {

    private final MRecordReader reader;
    private final String format;

    public MolImporter(InputStream in) throws MolFormatException {
        this(in, null);
    }

    /**
     * A null format is recognised from the content.
     */
    public MolImporter(InputStream in, String format) throws MolFormatException {
        InputStream buffered = in.markSupported() ? in : new BufferedInputStream(in);
        MFileFormat known = MFileFormatUtil.getFormat(format);
        this.format = known != null ? known.getName() : MFileFormatUtil.recognize(buffered);
        this.reader = new TextRecordReader(buffered, this.format);
    }

    public String getFormat() {
        return format;
    }

    /**
     * The next molecule, or null at the end; a bad record throws, and the next call goes on after
     * it.
     */
    public Molecule read() throws IOException {
        MRecord record;
        try {
            record = reader.nextRecord();
        } catch (MRecordParseException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        return record == null ? null : StructureCodec.parse(record.getMolString(), format);
    }

    /**
     * Iterates the remaining molecules; a read failure ends in an IllegalStateException.
     */
    public MoleculeIterator getMoleculeIterator() {
        return new MoleculeIterator() {
            private Molecule next;
            private boolean fetched;

            @Override
            public boolean hasNext() {
                if (!fetched) {
                    try {
                        next = read();
                    } catch (IOException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                    fetched = true;
                }
                return next != null;
            }

            @Override
            public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                fetched = false;
                return next;
            }
        };
    }

    public void close() throws IOException {
        reader.close();
    }

    /**
     * Parses one structure, recognising its format.
     */
    public static Molecule importMol(String structure) throws MolFormatException {
        return StructureCodec.parse(structure, null);
    }

    /**
     * Parses one structure of the given format; a null format is recognised.
     */
    public static Molecule importMol(String structure, String format) throws MolFormatException {
        return StructureCodec.parse(structure, format);
    }

    public static Molecule importMol(byte[] structure) throws MolFormatException {
        return StructureCodec.parse(new String(structure, StandardCharsets.UTF_8), null);
    }
}
