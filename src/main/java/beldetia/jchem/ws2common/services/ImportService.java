package beldetia.jchem.ws2common.services;

import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Imports structures: a multipart upload (form fields "monitor"/"monitorId", "tableName" and
 * "parameters" precede the file) or a JSON document.
 */
public interface ImportService {

    /**
     * Reads the multipart body itself from the servlet request, so the form fields must precede
     * the file.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    ImportResultResponse importFile(@Context HttpServletRequest request) throws Exception;

    /**
     * Same result type as a file import, with the records given inline as JSON.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    ImportResultResponse importJson(ImportData importData) throws Exception;
}
