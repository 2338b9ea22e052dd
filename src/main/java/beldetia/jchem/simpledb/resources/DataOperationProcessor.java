/*
 * Turns one DataOperation request into a call on a DataOperationExecutor and wraps the outcome in
 * a DataOperationResult. process validates the request for its operation type, picks the executor
 * method to call, and records a message and the affected cd_id. The executor holds all storage
 * work, so callers bind it to their own table, as SimpleTableResource does.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.ws2common.dto.DataOperation;
import beldetia.jchem.ws2common.dto.DataOperationResult;
import beldetia.jchem.ws2common.dto.DbFilter;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataOperationProcessor {
	
    private static final Logger log = LoggerFactory
            .getLogger(DataOperationProcessor.class); 	
    
    /**
     * Callback through which process reaches the backing table; each method may throw, and process
     * passes any exception on unchanged.
     */
    public interface DataOperationExecutor {
        
        void deleteMolecules(DbFilter dbFilter) throws Exception;
        
        void deleteMolecule(Integer cd_id) throws Exception;
        
        Integer setMolecule(Integer cd_id, String structure, Map<String, Object> additionalData) throws Exception;
        
    }
		
	/**
	 * Throws IllegalArgumentException when the request is null or misses the field its type needs;
	 * nothing is executed in that case.
	 */
	public static DataOperationResult process(DataOperation dataOperation, DataOperationExecutor executor) throws Exception {		
        Preconditions.checkArgument(dataOperation != null, "DataOperation must be provided!");
	     
        String structure = dataOperation.getStructure();
	    DataOperationResult result = new DataOperationResult();
	    Integer cd_id = dataOperation.getCd_id();
        switch (dataOperation.getOperationType()) {
            case DELETE:
                // A filter takes precedence over cd_id, so a DELETE carrying both removes by
                // filter and ignores the id.
                if (dataOperation.getFilter() != null) {
                    boolean hasConditions = dataOperation.getFilter().getConditions() != null;
                    boolean hasSimpleConditions = dataOperation.getFilter().getSimpleConditions() != null;
                    // A filter with both condition lists null is refused so that it is never
                    // mistaken for a delete-all; CLEAR is the only path that sends an empty
                    // filter.
                    if (!hasConditions && !hasSimpleConditions) {
                        throw new IllegalArgumentException("No conditions specified. For deleting all rows, use the CLEAR operationType!");
                    }
					executor.deleteMolecules(dataOperation.getFilter());
                    result.setMessage("row(s) deleted successfully");
                } else {
                    Preconditions.checkArgument(cd_id != null, "cd_id must be provided for delete operation!");
					executor.deleteMolecule(cd_id);
                    result.setMessage("row deleted successfully: " + cd_id);
                }
                break;
            case CLEAR:
				// A fresh DbFilter has no conditions, and executor implementations receive it as
				// "every row".
				executor.deleteMolecules(new DbFilter());
                result.setMessage("table cleared successfully");
                break;
	        case UPDATE:
	            Preconditions.checkArgument(cd_id != null, "cd_id must be provided for update operation!");            	
				// Only UPDATE needs cd_id; the executor's return value replaces it, so the result
				// reports the id it actually stored under.
				cd_id = executor.setMolecule(cd_id, structure, dataOperation.getAdditionalData());
	            result.setMessage("updated successfully: " + cd_id);
	            break;
	        case INSERT:	      
	            // INSERT needs a structure but passes cd_id through as given, possibly null,
	            // letting the executor choose the id.
	            Preconditions.checkArgument(structure != null, "Molecule structure must be provided for insert operation!"); 	            	
	        	cd_id = executor.setMolecule(cd_id, structure, dataOperation.getAdditionalData());
	            result.setMessage("inserted successfully:" + cd_id);
	            break;
	        default: throw new IllegalStateException("Unknown data opertaion type: " + dataOperation.getOperationType());
	    }
	    // For DELETE and CLEAR this is still the requested cd_id, which is null for a filtered
	    // delete or a clear.
	    result.setCd_id(cd_id);	    
		return result;
	}
	
}
