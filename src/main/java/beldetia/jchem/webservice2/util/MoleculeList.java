/*
 * Holds molecules read eagerly from a file, a zip of files, a classpath resource or a stream, as
 * an in-memory list. Every constructor ends in loadMolecules, which appends to the backing list;
 * get, size and the add methods delegate to that list, while set and remove keep AbstractList's
 * UnsupportedOperationException.
 */
package beldetia.jchem.webservice2.util;

import beldetia.formats.MolImporter;
import beldetia.jchem.experimental.importer.source.ImportSource;
import beldetia.jchem.experimental.importer.source.ImportSourceRecord;
import beldetia.jchem.experimental.importer.source.MRecordReaderImportSource;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MoleculeList extends AbstractList<Molecule> {
	
	private List<Molecule> mols = new ArrayList<Molecule>();

	/**
	 * The resource must exist, since getResource returns null otherwise, and the path part of its
	 * URL is opened as a plain File.
	 */
	public MoleculeList(String classPathResource) throws IOException, InterruptedException {
		this(new File(MoleculeList.class.getClassLoader().getResource(classPathResource).getFile()));
	}

	public MoleculeList(File file) throws IOException, InterruptedException {
		// The suffix check is case-sensitive; in a ".zip" every non-directory entry is loaded, in
		// entry order, into the same list, and closing the ZipFile also closes the entry streams.
		if (file.getName().endsWith(".zip")) {
			ZipFile zip = new ZipFile(file);
			try {
				for (ZipEntry zipEntry : Collections.list(zip.entries())) {
					if (zipEntry.isDirectory()) {
						continue;
					}
					loadMolecules(zip.getInputStream(zipEntry));
				}
			} finally {
				zip.close();
			}
		} else {
			InputStream in = new FileInputStream(file);
			try {
				loadMolecules(in);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * The caller keeps ownership of the stream; it is not closed here.
	 */
	public MoleculeList(InputStream inputStream) throws IOException, InterruptedException {
		loadMolecules(inputStream);
	}
	
	/**
	 * BINARY and STRING records are parsed with MolImporter, MOLECULE records are added as they
	 * are, and any other record type is skipped, so the list can hold fewer molecules than there
	 * were records.
	 */
	private void loadMolecules(InputStream inputStream) throws IOException, InterruptedException {
		ImportSource importSource = new MRecordReaderImportSource(inputStream);
		
		while (importSource.hasNext()) {
			ImportSourceRecord record = importSource.next();
			switch (record.getType()) {
			case BINARY:
				mols.add(MolImporter.importMol(record.getByteArray()));
				break;
			case MOLECULE:
				mols.add(record.getMolecule());
				break;
			case STRING:
				mols.add(MolImporter.importMol(record.getString()));
				break;
			default:
				break;
			}
		}
	}
	

	@Override
	public Molecule get(int index) {
		return mols.get(index);
	}

	@Override
	public int size() {
		return mols.size();
	}

	@Override
	public boolean addAll(Collection<? extends Molecule> c) {
		return mols.addAll(c);
	}

	@Override
	public void add(int index, Molecule element) {
		mols.add(index, element);
	}

	@Override
	public boolean add(Molecule e) {
		return mols.add(e);
	}

	@Override
	public boolean addAll(int index, Collection<? extends Molecule> c) {
		return mols.addAll(index, c);
	}
}
