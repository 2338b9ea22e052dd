/*
 * Operations on one table: paged, filtered and ordered queries, column header infos, inserting or
 * updating one row by id, and paged export. It can also delete rows by filter or by id, count rows
 * and apply table updates. Import into the table comes from ImportCapable.
 */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;

import java.util.List;
import java.util.Map;

public interface TableHandler extends ImportCapable {
    PagedListResponse<ChMolecule> query(PagingRequest paging, SimpleCondition filter, Order... orderBy);

    Map<String, HeaderInfo> listHeaderInfos();

    Integer insertOrUpdateRow(Integer id, String structure, Map<String, Object> additionalData);

    CloseableIterator<List<ChMolecule>> exportData(int pageSize, SimpleCondition filter, Order... orderBy);

    void deleteRows(SimpleCondition filter);

    int rowCount();

	void deleteRow(int id);
	
	TableInfo update(TableOperation operation);
}
