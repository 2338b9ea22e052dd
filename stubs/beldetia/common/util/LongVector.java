/*
 * Stand-in for the long vector of the structure toolkit, which no registry serves; only named as a
 * return type.
 */
package beldetia.common.util;

public class LongVector {
}
