package beldetia.jchem.importer.util;

import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

import java.io.InputStream;

/**
 * Implementations import molecules read from an input stream and report into the given task
 * progress; with waitForInputStreamReading they return only once the stream has been read.
 */
public interface ImportAdapter {
    ImportResultResponse importMolecules(
            ImportParameters params, InputStream inputStream, Long contentLength,
            TaskProgress<? extends UpdatingImportProgress> progress, boolean waitForInputStreamReading) throws Exception;

    double getMaxUploadPercent();
}
