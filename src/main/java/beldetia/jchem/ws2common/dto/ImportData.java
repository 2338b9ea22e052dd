/*
 * JSON import request that carries all the import parameters plus either a file path on the server
 * or a list of items. Each item holds structure text, its own input format and its additional
 * data.
 */
package beldetia.jchem.ws2common.dto;

import java.util.List;
import java.util.Map;

/**
 * JSON import request: either a file path on the server or the items to import.
 */
public class ImportData extends ImportParameters {

    /**
     * Nullable, and no check here ties it to data: both, either or neither may be set.
     */
    private String serverFilePath;
    private List<ImportItem> data;

    public static class ImportItem {

        private String structure;
        /**
         * A per-item format, separate from the inherited request-wide inputFormat.
         */
        private String inputFormat;
        /**
         * Column name to value for this item; the values are untyped Objects.
         */
        private Map<String, Object> additionalData;

        public String getStructure() {
            return structure;
        }

        public void setStructure(String structure) {
            this.structure = structure;
        }

        public String getInputFormat() {
            return inputFormat;
        }

        public void setInputFormat(String inputFormat) {
            this.inputFormat = inputFormat;
        }

        public Map<String, Object> getAdditionalData() {
            return additionalData;
        }

        public void setAdditionalData(Map<String, Object> additionalData) {
            this.additionalData = additionalData;
        }
    }

    public String getServerFilePath() {
        return serverFilePath;
    }

    public void setServerFilePath(String serverFilePath) {
        this.serverFilePath = serverFilePath;
    }

    public List<ImportItem> getData() {
        return data;
    }

    public void setData(List<ImportItem> data) {
        this.data = data;
    }
}
