/*
 * Copies record attributes into additional table columns, using a map from attribute key to column
 * name. getAdditionalColumnsString joins the column names with ", ", and preExecution sets the
 * matching values by 1-based position in the same order. For example {name→NAME_COL, cas→CAS_COL}
 * gives "NAME_COL, CAS_COL" and puts the "name" attribute at index 1. Both walk the same map, so
 * it must not change between them.
 */
package beldetia.jchem.experimental.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.experimental.importer.source.ImportSourceRecord;

import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ImportPropertyHelper class which deals with key-value properties of the
 * record.
 * 
 */
public class SimpleImportPropertyHelper implements ImportPropertyHelper {

	private Map<String,String> propertyToColumnMapping;

    private static Logger logger = LoggerFactory.getLogger(SimpleImportPropertyHelper.class);

	public SimpleImportPropertyHelper(Map<String,String> propertyToColumnMapping) {
		this.propertyToColumnMapping= propertyToColumnMapping;
	}

	@Override
    public String getAdditionalColumnsString() {
		StringBuilder buff= new StringBuilder();
		boolean first= true;
		for (Map.Entry<String, String> entry: this.propertyToColumnMapping.entrySet()) {
			if (!first) {
				buff.append(", ");
			}
			buff.append(entry.getValue());
			first= false;
		}
		// An empty map gives an empty string.
		return buff.toString();
    }

    @Override
    public void preExecution(UpdateHandler uh, ImportSourceRecord record) throws SQLException {
		int index= 1;
		for (Map.Entry<String, String> entry: this.propertyToColumnMapping.entrySet()) {
			uh.setValueForAdditionalColumn(index, record.getAttribute(entry.getKey()));
			index++;
		}
    }

	@Override
	public void postExecution(UpdateHandler updateHandler, ImportSourceRecord rec, int id) throws SQLException {
	}
}
