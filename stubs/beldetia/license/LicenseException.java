/*
 * Stand-in for the licence error of the structure toolkit, which no registry serves.
 */
package beldetia.license;

public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
