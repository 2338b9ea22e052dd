package beldetia.jchem.ws2base.mapping.iface;

import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.jchem.ws2common.calculator.dto.ImageParameters;

/**
 * Calculates a field of type R for each input of type T.
 */
public interface FieldCalculator<R, T> {

    /**
     * The processor that calculates the field; null parameters mean the defaults.
     */
    ParallelProcessor.Processor<R, T, FieldMapperContext> getProcessor(ImageParameters parameters, Object context);
}
