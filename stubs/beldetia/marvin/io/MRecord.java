/*
 * Stand-in for a raw record of a structure file, from the structure toolkit that no registry
 * serves: the record text, the structure text it stands for and its data fields.
 */
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

import java.nio.charset.StandardCharsets;

public class MRecord {

    private final String string;
    private final String molString;
    private final MPropertyContainer propertyContainer;

    public MRecord(String string, String molString, MPropertyContainer propertyContainer) {
        this.string = string;
        this.molString = molString;
        this.propertyContainer = propertyContainer;
    }

    /**
     * The record as it stands in the file.
     */
    public String getString() {
        return string;
    }

    /**
     * One self-contained structure text of the record's format.
     */
    public String getMolString() {
        return molString;
    }

    public byte[] getMolBytes() {
        return molString.getBytes(StandardCharsets.UTF_8);
    }

    public MPropertyContainer getPropertyContainer() {
        return propertyContainer;
    }
}
