/*
 * Streams molecules parsed from an input source to a MoleculeOutputStream and reports progress
 * from the fraction of input bytes consumed. The byte-source constructor also reads the whole
 * content once in advance to derive column headers from the property statistics. writeMolecules
 * then iterates over the wrapped stream, writing and flushing each molecule and checking the
 * callback for cancellation between molecules.
 */
package beldetia.jchem.webservice2.util.moleculeproviders;

import beldetia.jchem.experimental.importer.format.ImportFormatAnalyzer;
import beldetia.jchem.experimental.importer.format.ImportFormatInformation;
import beldetia.jchem.experimental.importer.source.ChMoleculeIterator;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.webservice2.util.importutil.ForwardingInputStream;
import beldetia.jchem.webservice2.util.importutil.PropertyStatistics2HeaderInfo;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MolImporterMoleculeProvider implements ImportMoleculeProvider {

	private static final Logger log = LoggerFactory.getLogger(MolImporterMoleculeProvider.class);

	private final ForwardingInputStream inputStream;
	private final Long contentLength;
	private final Map<String, HeaderInfo> headers;

	/**
	 * contentLength may be null, in which case no intermediate progress is reported; headers stay
	 * null because no analysis pass is made.
	 */
	public MolImporterMoleculeProvider(InputStream inputStream, Long contentLength) {
		this.inputStream = new ForwardingInputStream(inputStream);
		this.contentLength = contentLength;
		this.headers = null;
	}

	/**
	 * Opens the source twice: the first stream is kept for writeMolecules, the second is consumed
	 * by the analysis and closed here.
	 */
	public MolImporterMoleculeProvider(ByteSource byteSource) throws IOException {
		this.inputStream = new ForwardingInputStream(byteSource.openStream());
		this.contentLength = byteSource.size();
		ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
		InputStream analyzed = byteSource.openStream();
		try {
			analyzer.analyzeInputfully(analyzed, new DefaultTypeResolver(), null, null);
		} catch (IOException e) {
			// Closes the kept stream before rethrowing, since the half-built provider is never
			// returned to a caller who could close it.
			this.inputStream.close();
			throw e;
		} finally {
			analyzed.close();
		}
		ImportFormatInformation dataFormat = analyzer.getDataFormat();
		headers = PropertyStatistics2HeaderInfo.getHeaders(dataFormat.getPropertiesStatistic());
	}

	private Double getPercentProgress() {
		if (contentLength != null) {
			// Example: 512 bytes read of a 2048-byte content gives 100.0 * 512 / 2048 = 25.0.
			return 100.0 * inputStream.getBytesRead() / contentLength;
		}
		return null;
	}

	@Override
	public PropertiesStatistics writeMolecules(MoleculeOutputStream out, ImportCallback callback) throws Exception {
		ChMoleculeIterator iterator = new ChMoleculeIterator(inputStream);
		int count = 0;
		// Cancellation is checked only between molecules, so the molecule in progress is always
		// written and flushed.
		while (iterator.hasNext() && (callback == null || !callback.isCancelled())) {
			out.write(iterator.next(), null);
			out.flush();
			count++;
			if (callback == null) {
				continue;
			}
			Double value = getPercentProgress();
			if (value == null) {
				continue;
			}
			callback.setProgress(value);
		}
		// 100 is reported once the loop ends, whether by exhausting the input or by cancellation.
		if (callback != null) {
			callback.setProgress(100.0);
		}
		log.info("{} molecules was written successfully to stream", count);
		return iterator.getPropertiesStatistics();
	}

	@Override
	public Map<String, HeaderInfo> getColumnHeaders() {
		return headers;
	}
}
