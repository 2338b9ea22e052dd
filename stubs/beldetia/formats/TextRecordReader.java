/*
 * Part of the structure toolkit stand-in: reads the records of a text structure file one at a
 * time, taking no more bytes from the stream than the records it has returned.
 */
package beldetia.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

class TextRecordReader implements MRecordReader {

    private final InputStream in;
    private final String format;
    private Deque<MRecord> documentRecords;

    TextRecordReader(InputStream in, String format) throws MolFormatException {
        if ("png".equals(format)) {
            throw new MolFormatException("png cannot be read");
        }
        this.in = in;
        this.format = format;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        if ("mrv".equals(format)) {
            return nextDocumentRecord();
        }
        if ("sdf".equals(format) || "mol".equals(format)) {
            return nextMolfileRecord("sdf".equals(format));
        }
        String line;
        while ((line = readLine()) != null) {
            if (!line.trim().isEmpty()) {
                return new MRecord(line, line.trim(), new MPropertyContainer());
            }
        }
        return null;
    }

    /**
     * An SDF record ends with $$$$; a molfile is the whole input.
     */
    private MRecord nextMolfileRecord(boolean sdf) throws MRecordParseException, IOException {
        StringBuilder record = new StringBuilder();
        boolean content = false;
        String line;
        while ((line = readLine()) != null) {
            if (sdf && line.startsWith("$$$$")) {
                if (!content) {
                    record.setLength(0);
                    continue;
                }
                record.append("$$$$\n");
                break;
            }
            content |= !line.trim().isEmpty();
            record.append(line).append('\n');
        }
        if (!content) {
            return null;
        }
        String text = record.toString();
        try {
            return new MRecord(text, text, StructureCodec.readDataFields(text));
        } catch (MolFormatException e) {
            throw new MRecordParseException(e.getMessage(), e);
        }
    }

    /**
     * An mrv document is read whole; each of its molecules is one record.
     */
    private MRecord nextDocumentRecord() throws MRecordParseException, IOException {
        if (documentRecords == null) {
            documentRecords = new ArrayDeque<MRecord>();
            StringBuilder document = new StringBuilder();
            String line;
            while ((line = readLine()) != null) {
                document.append(line).append('\n');
            }
            if (!document.toString().trim().isEmpty()) {
                try {
                    for (String molecule : StructureCodec.splitDocument(document.toString())) {
                        documentRecords.add(new MRecord(molecule, molecule, StructureCodec.readProperties(molecule)));
                    }
                } catch (MolFormatException e) {
                    throw new MRecordParseException(e.getMessage(), e);
                }
            }
        }
        return documentRecords.poll();
    }

    @Override
    public String getRecognizedFormat() {
        return format;
    }

    @Override
    public MRecordReader getEncapsulatedReader() {
        return this;
    }

    @Override
    public String getHeaderAsString() {
        return null;
    }

    @Override
    public String getFooterAsString() {
        return null;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
