/*
 * Stand-in for the structure input stream type of the structure toolkit, which no registry serves;
 * only named as a return type.
 */
package beldetia.formats;

public class MolInputStream {
}
