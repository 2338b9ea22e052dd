/*
 * Stand-in for the progress monitor of the structure toolkit, which no registry serves; only named
 * as a parameter type.
 */
package beldetia.common.util;

public interface MProgressMonitor {
}
