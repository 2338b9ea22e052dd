/*
 * Stand-in for the format registry of the structure toolkit, which no registry serves: the
 * formats smiles (smi), smarts, mol, sdf, mrv and, for export only, png; options after a colon are
 * accepted and ignored.
 */
package beldetia.formats;

import beldetia.marvin.io.MRecordReader;

import com.google.common.collect.ImmutableMap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MFileFormatUtil {

    private static final int RECOGNITION_LOOK_AHEAD = 64 * 1024;

    private static final Map<String, MFileFormat> FORMATS = new ImmutableMap.Builder<String, MFileFormat>()
            .put("smiles", new MFileFormat("smiles"))
            .put("smi", new MFileFormat("smiles"))
            .put("smarts", new MFileFormat("smarts"))
            .put("mol", new MFileFormat("mol"))
            .put("sdf", new MFileFormat("sdf"))
            .put("mrv", new MFileFormat("mrv"))
            .put("png", new MFileFormat("png"))
            .build();

    /**
     * Null for a name it does not know.
     */
    public static MFileFormat getFormat(String format) {
        if (format == null) {
            return null;
        }
        int colon = format.indexOf(':');
        return FORMATS.get((colon >= 0 ? format.substring(0, colon) : format).trim().toLowerCase());
    }

    /**
     * A reader of the named format; a name it does not know, or none, is recognised from the
     * content.
     */
    public static MRecordReader createRecordReader(InputStream in, String format) throws MolFormatException {
        InputStream buffered = in.markSupported() ? in : new BufferedInputStream(in);
        MFileFormat known = getFormat(format);
        return new TextRecordReader(buffered, known != null ? known.getName() : recognize(buffered));
    }

    /**
     * Recognises the format from the start of a stream that supports mark, which is reset after.
     */
    static String recognize(InputStream in) throws MolFormatException {
        try {
            in.mark(RECOGNITION_LOOK_AHEAD);
            byte[] start = new byte[RECOGNITION_LOOK_AHEAD];
            int length = 0;
            int read;
            while (length < start.length && (read = in.read(start, length, start.length - length)) > 0) {
                length += read;
            }
            in.reset();
            return recognize(new String(start, 0, length, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MolFormatException("cannot read input: " + e.getMessage(), e);
        }
    }

    /**
     * XML is mrv; a molfile is sdf when its records end with $$$$, else mol; anything else is
     * SMILES.
     */
    static String recognize(String text) {
        String trimmed = text.trim();
        if (trimmed.startsWith("<")) {
            return "mrv";
        }
        if (trimmed.contains("M  END")) {
            return trimmed.contains("$$$$") ? "sdf" : "mol";
        }
        return "smiles";
    }
}
