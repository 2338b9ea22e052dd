package beldetia.jchem.ws2common.mapping.dto;

import com.beldetia.connect.common.dto.BatchResult;

import java.util.LinkedHashMap;

/**
 * The field values of one molecule, keyed by column name.
 */
public class BatchResultSet extends LinkedHashMap<String, BatchResult<?>> {

    /**
     * Linked map: columns keep the order in which they were put.
     */
    private static final long serialVersionUID = 1L;
}
