/*
 * Base of the import parameter objects. It holds a monitor id, property mappings and a look-ahead
 * buffer size, and leaves the caller-named input format to subclasses.
 */
package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.ws2common.dto.PropertyMapping;

import java.util.List;

/**
 * Parameters that every structure import takes.
 */
public abstract class CommonImportParameters {

    /**
     * 1024 * 1024 = 1048576, used when no size is set.
     */
    public static final int DEFAULT_LOOK_AHEAD_BUFFER_SIZE = 1024 * 1024;

    private String monitorId;
    /**
     * Null until set; no empty list is created by default.
     */
    private List<PropertyMapping> propertyMappings;
    /**
     * Starts at the default; the setter stores any int without a range check.
     */
    private int lookAheadBufferSize = DEFAULT_LOOK_AHEAD_BUFFER_SIZE;

    /**
     * The input format the caller named, or null to detect it.
     */
    public abstract String getProvidedInputFormat();

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public List<PropertyMapping> getPropertyMappings() {
        return propertyMappings;
    }

    public void setPropertyMappings(List<PropertyMapping> propertyMappings) {
        this.propertyMappings = propertyMappings;
    }

    public int getLookAheadBufferSize() {
        return lookAheadBufferSize;
    }

    public void setLookAheadBufferSize(int lookAheadBufferSize) {
        this.lookAheadBufferSize = lookAheadBufferSize;
    }
}
