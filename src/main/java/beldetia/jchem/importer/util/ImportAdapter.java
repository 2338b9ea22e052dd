package beldetia.jchem.importer.util;

import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

import java.io.InputStream;

/**
 * Implementations import molecules read from an input stream and report into the given task
 * progress; asynch chooses whether to return before the import finishes.
 */
public interface ImportAdapter {
    ImportResultResponse importMolecules(
            ImportParameters params, InputStream inputStream, Long maxSize,
            TaskProgress<? extends UpdatingImportProgress> progress, boolean asynch) throws Exception;

    double getMaxUploadPercent();
}
