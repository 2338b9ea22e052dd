package beldetia.jchem.ws2base.content.structure;

/**
 * Provides the generators of links to structure content; injected into the resources that show
 * molecules.
 */
public class StructureLinkGeneratorProvider {
}
