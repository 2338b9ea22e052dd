/*
 * Cleans names to ASCII with '-' for whitespace, never truncates them, and numbers duplicates
 * case-sensitively as "name-2".
 */
package beldetia.jchem.experimental.importer.util;

public class UrlFriendlyUniqueNameGenerator extends AbstractUniqueNameGenerator{
    
    public UrlFriendlyUniqueNameGenerator(){
        super(Integer.MAX_VALUE, "-", "", false);
    }
    
    @Override
    protected String convert(String candidate) throws Exception {
        return convert(candidate, '-');
    }    
}
