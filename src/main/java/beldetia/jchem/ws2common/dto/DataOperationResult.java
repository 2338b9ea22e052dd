/*
 * Outcome of one data operation: a message and the affected cd_id, either of which may be null.
 */
package beldetia.jchem.ws2common.dto;

public class DataOperationResult {

    private String message;
    private Integer cd_id;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getCd_id() {
        return cd_id;
    }

    public void setCd_id(Integer cd_id) {
        this.cd_id = cd_id;
    }
}
