/*
 * Stand-in for the structure exporter of the structure toolkit, which no registry serves: writes
 * molecules in a text format, or draws one as png.
 */
package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class MolExporter {

    private static final int IMAGE_SIZE = 200;

    private final OutputStream out;
    private final String format;
    private boolean documentStarted;

    /**
     * An unknown format fails here.
     */
    public MolExporter(OutputStream out, String format) throws MolExportException {
        MFileFormat known = MFileFormatUtil.getFormat(format);
        if (known == null || "png".equals(known.getName())) {
            throw new MolExportException("unknown export format: " + format);
        }
        this.out = out;
        this.format = known.getName();
    }

    /**
     * Writes one molecule: SMILES one a line, SDF records one after another, mol files back to
     * back, mrv molecules into one document.
     */
    public void write(Molecule mol) throws IOException {
        String text = StructureCodec.write(mol, format);
        if ("mrv".equals(format)) {
            int start = text.indexOf("<molecule");
            text = text.substring(start, text.lastIndexOf("</mrv>"));
            if (!documentStarted) {
                text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mrv>\n" + text;
                documentStarted = true;
            }
        } else if ("smiles".equals(format) || "smarts".equals(format)) {
            text = text + "\n";
        }
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        if ("mrv".equals(format)) {
            out.write((documentStarted ? "</mrv>\n" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mrv>\n</mrv>\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        out.close();
    }

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        return StructureCodec.write(mol, format);
    }

    /**
     * Binary export: png, drawn at the default size.
     */
    public static byte[] exportToBinFormat(Molecule mol, String format) throws IOException {
        MFileFormat known = MFileFormatUtil.getFormat(format);
        if (known != null && "png".equals(known.getName())) {
            return StructureCodec.png(mol, IMAGE_SIZE, IMAGE_SIZE);
        }
        return exportToFormat(mol, format).getBytes(StandardCharsets.UTF_8);
    }
}
