/*
 * Maps a field name to the Java class of its values, using that field's header info from the map
 * given at construction. Binary and structure-like types give byte[], ID and INTEGER give Integer,
 * and BIGINTEGER gives Long. DATETIME gives Date, both DOUBLE types give Double, and BOOLEAN gives
 * Boolean. COMPLEX and any other type keep the String default.
 */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.simpledb.conditions.simple.TypeProvider;
import beldetia.jchem.ws2common.dto.HeaderInfo;

import java.util.Date;
import java.util.Map;

public class HeaderInfoTypeProvider implements TypeProvider {
	private final Map<String, HeaderInfo> headerInfos;
	
	public HeaderInfoTypeProvider(Map<String, HeaderInfo> headerInfos) {
		this.headerInfos = headerInfos;
	}

	@Override
	public Class<?> getType(String fieldName) {
		try {
            // A name missing from the map gives null here; the exception from header.getType() is
            // then rethrown below as IllegalStateException.
            HeaderInfo header = headerInfos.get(fieldName);
            Class<?> fieldType = String.class;
            switch (header.getType()) {
                case B64_BINARY:
                case BINARY:
                case IMAGE:
                case MOLECULE:
                case STRUCTURE:
                case EXPLODED_MOLECULE:
                case STRUCTUREDATA:
                   fieldType = byte[].class;
                   break;
               case ID:
               case INTEGER:
            	   fieldType = Integer.class;
            	   break;
               // BIGINTEGER values may lie outside the int range.
               case BIGINTEGER:
            	   fieldType = Long.class;
            	   break;
               case BOOLEAN:
            	   fieldType = Boolean.class;
            	   break;
               // COMPLEX keeps the String default set above.
               case COMPLEX:
            	   break;
               case DATETIME:
            	   fieldType = Date.class;
            	   break;
               case DOUBLE:
               case DOUBLE_FIXED:
            	   fieldType = Double.class;
            	   break;
               default:
            	   fieldType = String.class;
        	}

            return fieldType;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

}
