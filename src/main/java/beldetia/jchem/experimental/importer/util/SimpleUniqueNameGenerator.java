/*
 * Keeps names unchanged, never truncates them, and numbers case-sensitive duplicates as "Name
 * (2)", "Name (3)".
 */
package beldetia.jchem.experimental.importer.util;

public class SimpleUniqueNameGenerator extends AbstractUniqueNameGenerator{
    
    public SimpleUniqueNameGenerator(){
        super(Integer.MAX_VALUE, " (",")", false);
    }
    
    @Override
    protected String convert(String candidate) throws Exception {
        return candidate;
    }
    
}
