package beldetia.jchem.ws2base.restservices;

import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.content.structure.StructureLinkGeneratorProvider;
import beldetia.jchem.ws2base.dto.ChMolecule;

/**
 * Looks up single molecules of a table for the detail service.
 */
public abstract class AbstractMoleculeProvider {

    /**
     * The row with that cd_id, or null.
     */
    public abstract ChMolecule getMoleculeByCd_id(int cd_id) throws Exception;

    /**
     * Implementations supply these alongside the lookup; this class keeps no state of its own.
     */
    public abstract GlobalCache getGlobalCache();

    public abstract StructureLinkGeneratorProvider getContentLinkGeneratorFactory();
}
