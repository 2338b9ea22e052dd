/*
 * Looks up field types in a fixed map; unknown names default to String, while a name mapped to
 * null returns null.
 */
package beldetia.jchem.simpledb.conditions.predicate;

import beldetia.jchem.simpledb.conditions.simple.TypeProvider;

import java.util.Map;

public class SimpleTypeProvider implements TypeProvider {

    private final Map<String, Class<?>> typeMap;

    public SimpleTypeProvider(Map<String, Class<?>> typeMap){
        this.typeMap = typeMap;
    }

    @Override
    public Class<?> getType(final String fieldName) {
        if(!typeMap.containsKey(fieldName)){
            return String.class;
        }
        return typeMap.get(fieldName);
    }
}
