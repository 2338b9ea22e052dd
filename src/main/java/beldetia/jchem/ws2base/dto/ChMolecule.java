/*
 * Wraps one structure together with its per-row data and the result of processing it. The source
 * is kept as given and is parsed under the object's lock on the first call to getMolecule.
 * Additional data is an ordered map whose values are typed by their Java class.
 * getAdditionalDataLabelMapping turns those classes into column types, and processAdditionalData
 * walks the given column headers and dispatches each value to a typed callback, which
 * TextAdditionalDataProcessor flattens to strings. cloneWith copies the data map, so a processed
 * copy can change its data independently.
 */
package beldetia.jchem.ws2base.dto;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.struc.Molecule;

import com.google.common.collect.Maps;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * A molecule with its additional data. It keeps the structure source it was made from (text with
 * its format, bytes or a parsed molecule) and parses it when the molecule is first needed.
 */
public class ChMolecule {

    /**
     * Called back for the value of each column, by the value's type.
     */
    public interface AdditionalDataProcessor {
        void onStringValue(int columnIndex, String key, String value);

        void onIntegerValue(int columnIndex, String key, Integer value);

        void onDoubleValue(int columnIndex, String key, Double value);

        void onBooleanValue(int columnIndex, String key, Boolean value);

        void onDateValue(int columnIndex, String key, Date value);

        void onBinaryValue(int columnIndex, String key, byte[] value);

        void onStructureValue(int columnIndex, String key, ChMolecule value);

        void unhandledType(int columnIndex, String key, Object value);
    }

    /**
     * Hands every value on as text: dates as yyyy-MM-dd'T'HH:mm:ss, bytes as Base64, structures as
     * SMILES; a missing value as null.
     */
    public abstract static class TextAdditionalDataProcessor implements AdditionalDataProcessor {

        /**
         * Receives the text of every value; when called from processAdditionalData, value is null
         * only for a missing or null entry, which arrives through unhandledType.
         */
        protected abstract void onProperty(int columnIndex, String key, String value);

        @Override
        public void onStringValue(int columnIndex, String key, String value) {
            onProperty(columnIndex, key, value);
        }

        @Override
        public void onIntegerValue(int columnIndex, String key, Integer value) {
            onProperty(columnIndex, key, String.valueOf(value));
        }

        @Override
        public void onDoubleValue(int columnIndex, String key, Double value) {
            onProperty(columnIndex, key, String.valueOf(value));
        }

        @Override
        public void onBooleanValue(int columnIndex, String key, Boolean value) {
            onProperty(columnIndex, key, String.valueOf(value));
        }

        @Override
        public void onDateValue(int columnIndex, String key, Date value) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The pattern has no zone, so the JVM's default time zone decides the digits.
            onProperty(columnIndex, key, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(value));
        }

        @Override
        public void onBinaryValue(int columnIndex, String key, byte[] value) {
            // Uses the standard Base64 alphabet with padding; for example, the bytes {1,2,3} give
            // AQID.
            onProperty(columnIndex, key, BaseEncoding.base64().encode(value));
        }

        @Override
        public void onStructureValue(int columnIndex, String key, ChMolecule value) {
            try {
                // Exporting parses the nested structure if it has not been parsed yet. An
                // IOException from the export is rethrown unchecked because onProperty's signature
                // cannot carry it.
                onProperty(columnIndex, key, value.exportToFormat("smiles"));
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        @Override
        public void unhandledType(int columnIndex, String key, Object value) {
            onProperty(columnIndex, key, value == null ? null : value.toString());
        }
    }

    /**
     * The structure as given: a Molecule, a String or a byte[]. getMolecule tells a byte[] apart
     * and treats any other unparsed source as text.
     */
    private final Object source;
    private final String format;
    /**
     * Null until the first parse, except when built from a Molecule; it is guarded by this
     * object's lock in getMolecule.
     */
    private Molecule molecule;
    /**
     * Insertion-ordered, so getAdditionalDataLabelMapping lists columns in the order the values
     * were added.
     */
    private Map<String, Object> additionalData = Maps.newLinkedHashMap();
    private ChProcessResultItem processResult;

    public ChMolecule(Molecule molecule) {
        this.source = molecule;
        this.format = null;
        this.molecule = molecule;
    }

    /**
     * A null format is recognised from the text.
     */
    public ChMolecule(String structure, String format) {
        this.source = structure;
        this.format = format;
    }

    public ChMolecule(byte[] structure, String format) {
        this.source = structure;
        this.format = format;
    }

    /**
     * Shares the source and the parsed molecule with the original but copies the data map, so puts
     * on the copy do not show in the original; the values themselves are shared.
     */
    private ChMolecule(ChMolecule original, ChProcessResultItem processResult) {
        this.source = original.source;
        this.format = original.format;
        this.molecule = original.molecule;
        this.additionalData = Maps.newLinkedHashMap(original.additionalData);
        this.processResult = processResult;
    }

    public Object getSource() {
        return source;
    }

    /**
     * The parsed molecule; a source that does not parse gives IllegalStateException.
     */
    public synchronized Molecule getMolecule() {
        // Synchronized, so two threads asking at once parse the source only once and both see the
        // same Molecule.
        if (molecule == null) {
            try {
                // A byte[] source is imported without a format, and a text source is read with the
                // stored format, which may be null.
                molecule = source instanceof byte[] ? MolImporter.importMol((byte[]) source)
                        : MolImporter.importMol((String) source, format);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read structure: " + e.getMessage(), e);
            }
        }
        return molecule;
    }

    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    /**
     * Replaces the additional data with a copy of the given map; null leaves none.
     */
    public void setAdditionalData(Map<String, Object> additionalData) {
        // Because the map is copied, later changes to the caller's map do not reach this molecule.
        this.additionalData = additionalData == null ? Maps.<String, Object>newLinkedHashMap()
                : Maps.newLinkedHashMap(additionalData);
    }

    public ChProcessResultItem getProcessResult() {
        return processResult;
    }

    /**
     * A copy carrying the given process result, with its own additional data.
     */
    public ChMolecule cloneWith(ChProcessResultItem processResult) {
        return new ChMolecule(this, processResult);
    }

    /**
     * A user column header for each additional data entry, typed by its value.
     */
    public Map<String, HeaderInfo> getAdditionalDataLabelMapping(Object viewOptions) {
        // Builds a fresh map on each call; viewOptions is not consulted, and every entry is marked
        // as editable user data.
        Map<String, HeaderInfo> result = Maps.newLinkedHashMap();
        for (Map.Entry<String, Object> entry : additionalData.entrySet()) {
            HeaderInfo header = new HeaderInfo();
            header.setName(entry.getKey());
            header.setSource(FieldSource.DATABASE_USER);
            header.setCanEdit(true);
            header.setType(getFieldType(entry.getValue()));
            result.put(entry.getKey(), header);
        }
        return result;
    }

    /**
     * String, null and any unlisted class fall to TEXT. Both ChMolecule and Molecule map to
     * MOLECULE, matching the two structure branches of processAdditionalData.
     */
    private static FieldType getFieldType(Object value) {
        if (value instanceof Integer) {
            return FieldType.INTEGER;
        } else if (value instanceof Double) {
            return FieldType.DOUBLE;
        } else if (value instanceof Boolean) {
            return FieldType.BOOLEAN;
        } else if (value instanceof Date) {
            return FieldType.DATETIME;
        } else if (value instanceof byte[]) {
            return FieldType.B64_BINARY;
        } else if (value instanceof ChMolecule || value instanceof Molecule) {
            return FieldType.MOLECULE;
        }
        return FieldType.TEXT;
    }

    /**
     * Parses on demand through getMolecule, so both IllegalStateException and the exporter's
     * IOException can come out of here.
     */
    public String exportToFormat(String format) throws IOException {
        return MolExporter.exportToFormat(getMolecule(), format);
    }

    /**
     * The molecule as it is shown; this one itself.
     */
    public ChMolecule getDisplayMolecule(boolean withProcessResult) {
        return this;
    }

    /**
     * Calls the processor for each column in map order with its 0-based position and this
     * molecule's value, choosing the callback by the value's type.
     */
    public void processAdditionalData(Map<String, HeaderInfo> columnHeaders, AdditionalDataProcessor processor) {
        // The position counts columns, not values: a column missing from the data still uses up an
        // index.
        int index = 0;
        for (String key : columnHeaders.keySet()) {
            // Keys come from the headers, so a missing key gives null, which matches no instanceof
            // and ends in unhandledType. For example, headers a and b with data {b=3} give
            // unhandledType(0, a, null) and then onIntegerValue(1, b, 3).
            Object value = additionalData.get(key);
            if (value instanceof String) {
                processor.onStringValue(index, key, (String) value);
            } else if (value instanceof Integer) {
                processor.onIntegerValue(index, key, (Integer) value);
            } else if (value instanceof Double) {
                processor.onDoubleValue(index, key, (Double) value);
            } else if (value instanceof Boolean) {
                processor.onBooleanValue(index, key, (Boolean) value);
            } else if (value instanceof Date) {
                processor.onDateValue(index, key, (Date) value);
            } else if (value instanceof byte[]) {
                processor.onBinaryValue(index, key, (byte[]) value);
            } else if (value instanceof ChMolecule) {
                processor.onStructureValue(index, key, (ChMolecule) value);
            } else if (value instanceof Molecule) {
                // A bare Molecule is wrapped, so processors only handle one structure type.
                processor.onStructureValue(index, key, new ChMolecule((Molecule) value));
            } else {
                processor.unhandledType(index, key, value);
            }
            index++;
        }
    }

    public static boolean isStructureColumn(HeaderInfo header) {
        return FieldType.MOLECULE.equals(header.getType()) || FieldType.STRUCTURE.equals(header.getType());
    }
}
