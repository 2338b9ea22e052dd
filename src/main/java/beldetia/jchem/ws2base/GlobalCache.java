/*
 * Holds calculators that are shared across requests. The calculator here turns a ChMolecule into a
 * MoleculeImage by exporting its parsed structure to a binary image format.
 */
package beldetia.jchem.ws2base;

import beldetia.formats.MolExporter;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2base.mapping.dto.MoleculeImage;
import beldetia.jchem.ws2base.mapping.iface.FieldCalculator;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.jchem.ws2common.calculator.dto.ImageParameters;

/**
 * Calculators shared by the whole service.
 */
public class GlobalCache {

    /**
     * Draws each molecule in the image type of the parameters, png by default.
     */
    private final FieldCalculator<MoleculeImage, ChMolecule> binaryImageCalculator =
            new FieldCalculator<MoleculeImage, ChMolecule>() {
                @Override
                public ParallelProcessor.Processor<MoleculeImage, ChMolecule, FieldMapperContext> getProcessor(
                        ImageParameters parameters, Object context) {
                    // The type is fixed when the processor is made, so one processor draws every
                    // molecule in the same format; FieldMapper asks with null parameters and so
                    // gets png.
                    final String type = parameters == null ? "png" : parameters.getType();
                    return new ParallelProcessor.Processor<MoleculeImage, ChMolecule, FieldMapperContext>() {
                        @Override
                        public MoleculeImage process(ChMolecule input, FieldMapperContext context) throws Exception {
                            // Parsing happens here through getMolecule, so an unreadable structure
                            // surfaces as IllegalStateException from process; the context argument
                            // is not used.
                            return new MoleculeImage(MolExporter.exportToBinFormat(input.getMolecule(), type));
                        }
                    };
                }
            };

    public FieldCalculator<MoleculeImage, ChMolecule> getBinaryImageCalculator() {
        return binaryImageCalculator;
    }
}
