/*
 * Contract for targets that structure files can be imported into. importData returns a result
 * whose record import is a next step that has not yet started. supportsBlobExtract reports the
 * target's blob-extract ability, which a caller can check before passing withBlobExtract as true.
 */
package beldetia.jchem.ws2chapi;

import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportParameters;

import java.io.InputStream;

/**
 * A target that structure files can be imported into.
 */
public interface ChImportable {

    /**
     * contentLength is boxed, so it may be null when the stream length is unknown.
     */
    ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importData(InputStream in, Long contentLength,
            ImportParameters importParameters, TaskProgress<? extends UpdatingImportProgress> currentProgress,
            boolean withBlobExtract) throws Exception;

    boolean supportsBlobExtract();
}
