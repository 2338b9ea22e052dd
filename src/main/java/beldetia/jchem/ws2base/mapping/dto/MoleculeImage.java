/*
 * Carries the bytes of one drawn structure; the array is stored and returned without copying.
 */
package beldetia.jchem.ws2base.mapping.dto;

/**
 * A drawn structure.
 */
public class MoleculeImage {

    private final byte[] image;

    public MoleculeImage(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }
}
