/*
 * Turns the molecules read by a ChMoleculeIterator into MoleculeRecords, copying each molecule's
 * additional data into the record attributes. The class-path resource, file and stream
 * constructors all end in the constructor that takes a ChMoleculeIterator.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.experimental.importer.source.ChMoleculeIterator;
import beldetia.jchem.ws2base.dto.ChMolecule;

import com.google.common.collect.AbstractIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MoleculeIterator extends AbstractIterator<MoleculeRecord> {

    private final ChMoleculeIterator chMoleculeIterator;

    /**
     * getResourceAsStream returns null for a missing resource, and that null is passed on
     * unchanged to ChMoleculeIterator.
     */
    public MoleculeIterator(String classPathResource) throws IOException, InterruptedException {
        this(MoleculeIterator.class.getClassLoader().getResourceAsStream(classPathResource));
    }

    public MoleculeIterator(File file) throws IOException, InterruptedException {
        this(new FileInputStream(file));
    }

    public MoleculeIterator(InputStream inputStream) throws IOException, InterruptedException {
        this(new ChMoleculeIterator(inputStream));
    }

    public MoleculeIterator(ChMoleculeIterator chMoleculeIterator) throws IOException {
        this.chMoleculeIterator = chMoleculeIterator;
    }

    @Override
    protected MoleculeRecord computeNext() {
        // Iteration ends as soon as the wrapped iterator has no more molecules.
        if (!chMoleculeIterator.hasNext()) {
            return endOfData();
        }
        try {
            ChMolecule molecule = chMoleculeIterator.next();
            MoleculeRecord molRecord = new MoleculeRecord();
            // Only the additional data becomes record attributes; the molecule's structure itself
            // is not stored in the record.
            molRecord.getAttributes().putAll(molecule.getAdditionalData());
            return molRecord;
        } catch (Exception e) {
            // Failures are wrapped in an unchecked exception because computeNext cannot throw
            // checked ones; the cause is kept.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

}
