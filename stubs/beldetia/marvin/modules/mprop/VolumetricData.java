/*
 * Stand-in for the volumetric data property of the structure toolkit, which no registry serves;
 * only named in type checks.
 */
package beldetia.marvin.modules.mprop;

public class VolumetricData {
}
