package beldetia.jchem.ws2common.calculator.dto;

/**
 * How a structure image is drawn.
 */
public class ImageParameters {

    /**
     * Stays png unless a type is set.
     */
    private String type = "png";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
