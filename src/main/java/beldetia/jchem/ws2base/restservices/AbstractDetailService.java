/*
 * Builds the detail response for one table row. A subclass supplies the molecule lookup, the field
 * mapper and the extra column headers. getDetail looks the row up by cd_id, computes its fields
 * through the mapper and wraps them in a one-row JsonResult. getHeaders returns the same extra
 * headers that the detail calculation receives, so both calls rely on getAdditionalHeaders.
 */
package beldetia.jchem.ws2base.restservices;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.mapping.dto.FieldCalculatorContext;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2common.dto.DisplayOptions;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.JsonResult;
import beldetia.jchem.ws2common.mapping.dto.FieldMapperResult;
import beldetia.jchem.ws2common.services.DetailService;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Shows one row of a table with its headers.
 */
public abstract class AbstractDetailService implements DetailService {

    protected abstract AbstractMoleculeProvider getMolProvider();

    protected abstract FieldMapper getFieldMapper();

    protected abstract Map<String, HeaderInfo> getAdditionalHeaders() throws Exception;

    /**
     * 404 when no row has that cd_id.
     */
    @Override
    public JsonResult getDetail(int cdId) throws Exception {
        // The lookup comes first, so a missing row ends the request before any headers or
        // calculators are built.
        ChMolecule mol = getMolProvider().getMoleculeByCd_id(cdId);
        if (mol == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // A fresh DisplayOptions has empty include, exclude and force-include lists, so no field
        // filtering is asked for here. The mapper context gets no URI, only the subclass's extra
        // headers.
        FieldCalculatorContext calculators = getFieldMapper().getCalculators(new DisplayOptions(),
                new FieldMapperContext((URI) null, getAdditionalHeaders()));
        // The one molecule is passed as a single-element list, so the mapper's data holds exactly
        // one row.
        FieldMapperResult fields = getFieldMapper().calculateFields(ImmutableList.of(mol), calculators, true);
        JsonResult result = new JsonResult();
        // Total and current size are both fixed at 1 because exactly one row reached this point.
        result.setTotal(1);
        result.setCurrentSize(1);
        result.setData(fields.getData());
        result.setHeaders(fields.getHeaders());
        return result;
    }

    @Override
    public List<HeaderInfo> getHeaders() throws Exception {
        return Lists.newArrayList(getAdditionalHeaders().values());
    }
}
