/*
 * Adapts in-memory molecules to the import provider interface by writing them one by one to a
 * MoleculeOutputStream. Construction walks the input once to count molecules and merge each
 * molecule's data-label mapping into the column headers. writeMolecules walks it again, updating
 * property statistics from each molecule's additional data and reporting progress as the index
 * over that count.
 */
package beldetia.jchem.webservice2.util.moleculeproviders;

import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;
import beldetia.struc.Molecule;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

public class MolListProvider implements ImportMoleculeProvider {

	/**
	 * Wraps plain Molecule instances as ChMolecule for the static newMolList factories.
	 */
	private static Function<Molecule, ChMolecule> TRANSFORMER = new Function<Molecule, ChMolecule>() {

		@Override
		public ChMolecule apply(final Molecule input) {
			return new ChMolecule(input);
		}
	};

	private final Iterable<ChMolecule> input;
	private Integer count = null;
	private Map<String,HeaderInfo> headers = Maps.newLinkedHashMap();
	private PropertiesStatistics stats = new PropertiesStatistics(new DefaultTypeResolver());

	/**
	 * A single molecule becomes a one-element list.
	 */
	public MolListProvider(ChMolecule mol) {
		this(Lists.newArrayList(mol));
	}

	public static MolListProvider newMolList(final Molecule mol) {
		return new MolListProvider(TRANSFORMER.apply(mol));
	}

	/**
	 * The iterator is copied into a list because the molecules are traversed twice: once in
	 * scanCols and again in writeMolecules.
	 */
	public MolListProvider(Iterator<ChMolecule> molecules) {
		this(Lists.newArrayList(molecules));
	}

	public static MolListProvider newMolList(final Iterator<? extends Molecule> molecules) {
		return new MolListProvider(Iterators.transform(molecules, TRANSFORMER));
	}

	/**
	 * A lazily transformed Iterable creates fresh ChMolecule wrappers on each of the two
	 * traversals.
	 */
	public MolListProvider(Iterable<ChMolecule> molecules) {
		this.count = scanCols(molecules);
		this.input = molecules;
	}

	public static MolListProvider newMolList(final Iterable<? extends Molecule> molecules) {
		return new MolListProvider(Iterables.transform(molecules, TRANSFORMER));
	}

	/**
	 * A label seen in several molecules keeps its first position in the linked map, but its value
	 * comes from the last molecule that has it.
	 */
	private int scanCols(Iterable<ChMolecule> mols) {
		int count = 0;
		for (ChMolecule mol : mols) {
			headers.putAll(mol.getAdditionalDataLabelMapping(null));
			count++;
		}
		return count;
	}

	private Double getPercentProgress(int currentIndex) {
		if (count != null) {
			// Example: after the third of four molecules, 100.0 * 3 / 4 = 75.0.
			return 100.0 * currentIndex / count;
		}
		return null;
	}

	@Override
	public PropertiesStatistics writeMolecules(MoleculeOutputStream out, ImportCallback callback) throws Exception {
		int currentIndex = 0;
		for (ChMolecule chMolecule : input) {
			// Statistics are updated before the molecule is written, accumulating over every
			// molecule written.
			for (Map.Entry<String, Object> entry : chMolecule.getAdditionalData().entrySet())
				  stats.update(entry.getKey(), entry.getValue());
			out.write(chMolecule, null);
			out.flush();
			currentIndex++;
			if (callback == null) {
				continue;
			}
			Double value = getPercentProgress(currentIndex);
			if (value == null) {
				continue;
			}
			callback.setProgress(value);
		}
		if (callback != null) {
				callback.setProgress(100.0);
		}

		return stats;
	}

	@Override
	public Map<String,HeaderInfo> getColumnHeaders() {
		return headers;
	}
}
