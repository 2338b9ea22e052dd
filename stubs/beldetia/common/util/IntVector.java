/*
 * Stand-in for the int vector of the structure toolkit, which no registry serves; only named as a
 * parameter type.
 */
package beldetia.common.util;

public class IntVector {
}
