package beldetia.jchem.ws2base.dto;

/**
 * What processing a molecule gave: its row id.
 */
public class ChProcessResultItem {

    /**
     * May stay null; FieldMapper then returns null for cd_id.
     */
    private Integer cd_id;

    public Integer getCd_id() {
        return cd_id;
    }

    public void setCd_id(Integer cd_id) {
        this.cd_id = cd_id;
    }
}
