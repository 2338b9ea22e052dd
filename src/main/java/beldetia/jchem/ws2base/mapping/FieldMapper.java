/*
 * Builds the page rows returned to clients: for each molecule a BatchResultSet of cell results,
 * and alongside the rows the full header list, calculated columns included. Each cell is wrapped
 * as a BatchResult, so a failure in one cell is reported in that cell and the rest of the page is
 * still produced.
 */
package beldetia.jchem.ws2base.mapping;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.dto.FieldCalculatorContext;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2base.mapping.iface.FieldCalculator;
import beldetia.jchem.ws2common.dto.DisplayOptions;
import beldetia.jchem.ws2common.mapping.dto.BatchResultSet;
import beldetia.jchem.ws2common.mapping.dto.FieldMapperResult;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns molecules into result rows: the shown columns and the values of the final calculators.
 */
public class FieldMapper {

    /**
     * The structure column of a row, written as SMILES.
     */
    private static final String STRUCTURE_FIELD = "cd_structure";

    /**
     * Only packages the display options and the context; the final calculators start empty and are
     * filled by the caller through getFinalCalculators.
     */
    public FieldCalculatorContext getCalculators(DisplayOptions display, FieldMapperContext context) {
        FieldCalculatorContext result = new FieldCalculatorContext();
        result.setDisplayOptions(display);
        result.setContext(context);
        return result;
    }

    /**
     * One row per molecule, in order. With shownColumns a row holds cd_id, the structure and the
     * additional data of the shown columns; the final calculators' values are always added.
     */
    public FieldMapperResult calculateFields(List<ChMolecule> molecules, FieldCalculatorContext calculators,
            boolean shownColumns) {
        List<BatchResultSet> data = Lists.newArrayList();
        // Computed once per page, not per molecule. Without shownColumns the rows hold calculated
        // values only, yet the returned headers still list every shown column.
        Set<String> columns = shownColumns ? calculators.getHeaderInfos(false).keySet() : Collections.<String>emptySet();
        for (ChMolecule mol : molecules) {
            BatchResultSet row = new BatchResultSet();
            for (String name : columns) {
                row.put(name, getValue(mol, name));
            }
            for (Map.Entry<String, FieldCalculator<?, ChMolecule>> calculator
                    : calculators.getFinalCalculators().entrySet()) {
                try {
                    // Every calculator gets null parameters, which means its defaults, and the
                    // shared mapper context.
                    row.put(calculator.getKey(), BatchResult.of(
                            calculator.getValue().getProcessor(null, null).process(mol, calculators.getContext())));
                } catch (Exception e) {
                    // A calculator that throws marks only its own cell as failed, and the loop
                    // goes on.
                    row.put(calculator.getKey(), BatchResult.failed(e));
                }
            }
            data.add(row);
        }
        return new FieldMapperResult(data, Lists.newArrayList(calculators.getHeaderInfos(true).values()));
    }

    private static BatchResult<?> getValue(ChMolecule mol, String name) {
        // Without a process result, the cd_id column is read from the additional data like any
        // other column.
        if ("cd_id".equals(name) && mol.getProcessResult() != null) {
            return BatchResult.of(mol.getProcessResult().getCd_id());
        }
        if (STRUCTURE_FIELD.equals(name)) {
            try {
                return BatchResult.of(mol.exportToFormat("smiles"));
            } catch (Exception e) {
                // Catching Exception also takes the IllegalStateException that an unparsable
                // structure raises.
                return BatchResult.failed(e);
            }
        }
        return BatchResult.of(mol.getAdditionalData().get(name));
    }
}
