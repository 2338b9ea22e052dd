/*
 * Default ImportPropertyHelper used by Importer when none is given: it adds no additional columns,
 * returning null for the UpdateHandler's column string, and its insert hooks only write debug log
 * lines, so rows are stored without extra properties.
 */
package beldetia.jchem.experimental.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.experimental.importer.source.ImportSourceRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dummy ImportPropertyHelper class
 *
 */
class NullImportPropertyHelper implements ImportPropertyHelper {
    
    private static Logger logger = LoggerFactory.getLogger(NullImportPropertyHelper.class);

    /**
     * Creates a dummy ImportPropertyHelper
     */
    public NullImportPropertyHelper() {

    }

    @Override
    public String getAdditionalColumnsString() {
    	logger.debug("getInitString called");
        return null;
    }

    @Override
    public void preExecution(UpdateHandler uh, ImportSourceRecord record) {
    	logger.debug("preExecution is called");
    }

	@Override
	public void postExecution(UpdateHandler updateHandler, ImportSourceRecord rec, int id) {
    	logger.debug("postExecution is called");
	}

}
