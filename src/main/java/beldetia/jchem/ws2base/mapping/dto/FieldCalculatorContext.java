/*
 * Decides which columns a page shows and holds the calculators that are run on every row.
 * getHeaderInfos merges the source headers from the mapper context, filtered by the display
 * options, with one header per final calculator, and tags each header with where it came from.
 */
package beldetia.jchem.ws2base.mapping.dto;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.iface.FieldCalculator;
import beldetia.jchem.ws2common.dto.DisplayOptions;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.HeaderInfo;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The columns to show and the calculators to run for a page of molecules.
 */
public class FieldCalculatorContext {

    private DisplayOptions displayOptions = new DisplayOptions();
    private FieldMapperContext context;
    /**
     * Insertion-ordered and mutable through its getter; the order in which calculators are added
     * is the order of their cells and headers.
     */
    private final Map<String, FieldCalculator<?, ChMolecule>> finalCalculators = Maps.newLinkedHashMap();

    public DisplayOptions getDisplayOptions() {
        return displayOptions;
    }

    public void setDisplayOptions(DisplayOptions displayOptions) {
        this.displayOptions = displayOptions;
    }

    public FieldMapperContext getContext() {
        return context;
    }

    public void setContext(FieldMapperContext context) {
        this.context = context;
    }

    public Map<String, FieldCalculator<?, ChMolecule>> getFinalCalculators() {
        return finalCalculators;
    }

    /**
     * The headers of the shown columns: the source's headers minus the excluded ones, only the
     * included ones when some are, plus the force-included ones; with calculated, the final
     * calculators' columns too. A header with no source counts as a user column.
     */
    public Map<String, HeaderInfo> getHeaderInfos(boolean calculated) {
        Map<String, HeaderInfo> result = Maps.newLinkedHashMap();
        // A missing context or header map yields no source columns.
        Map<String, HeaderInfo> headers = context == null || context.getHeaders() == null
                ? Maps.<String, HeaderInfo>newHashMap() : context.getHeaders();
        for (Map.Entry<String, HeaderInfo> entry : headers.entrySet()) {
            String name = entry.getKey();
            boolean shown = !displayOptions.getExclude().contains(name) && (displayOptions.getInclude() == null
                    || displayOptions.getInclude().isEmpty() || displayOptions.getInclude().contains(name));
            // Force-include overrides both filters. For example, headers a, b and c with exclude
            // {b}, include {a, b} and forceInclude {c} give a and c.
            if (shown || displayOptions.getForceInclude().contains(name)) {
                result.put(name, withSource(entry.getValue(), FieldSource.DATABASE_USER));
            }
        }
        if (calculated) {
            for (String name : finalCalculators.keySet()) {
                HeaderInfo header = new HeaderInfo();
                header.setName(name);
                // A calculator named like a source column replaces that column's header but keeps
                // its position.
                result.put(name, withSource(header, FieldSource.PROCESS));
            }
        }
        return result;
    }

    private static HeaderInfo withSource(HeaderInfo header, FieldSource source) {
        // A header whose source is already set is returned as it is; otherwise a tagged copy is
        // made, so the context's own headers are not modified here.
        if (header.getSource() != null) {
            return header;
        }
        HeaderInfo copy = new HeaderInfo();
        copy.setName(header.getName());
        copy.setLabel(header.getLabel());
        copy.setType(header.getType());
        copy.setCanSort(header.isCanSort());
        copy.setCanEdit(header.isCanEdit());
        copy.setSource(source);
        return copy;
    }
}
