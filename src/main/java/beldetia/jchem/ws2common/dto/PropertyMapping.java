/*
 * Pairs a property name with the PropertyDisplayType wanted for it, such as NUMBER, STRUCTURE or
 * LINK; both fields are plain settable values and stay null until set.
 */
package beldetia.jchem.ws2common.dto;

import beldetia.jchem.ws2common.experimental.importer.PropertyDisplayType;

/**
 * Display type requested for one imported property.
 */
public class PropertyMapping {

    private String propertyName;
    private PropertyDisplayType type;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public PropertyDisplayType getType() {
        return type;
    }

    public void setType(PropertyDisplayType type) {
        this.type = type;
    }
}
