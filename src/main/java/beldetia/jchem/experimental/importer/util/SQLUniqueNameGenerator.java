/*
 * Turns names into upper-case identifiers of at most 25 characters by default, compared
 * case-insensitively for uniqueness. convert cleans the name with the base helper, applies the
 * regex replacements and prepends customIdPrefix; the base class then truncates the result and
 * numbers it.
 */
package beldetia.jchem.experimental.importer.util;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLUniqueNameGenerator extends AbstractUniqueNameGenerator {

    private Map<String, String> replacements = Maps.newHashMap();
    private static final int DEFAULT_LENGTH = 25;
    public static final String DEFAULT_CUSTOM_ID_PREFIX = "C_";
    
    public SQLUniqueNameGenerator() {
        this(DEFAULT_LENGTH);
    }
    
    public SQLUniqueNameGenerator(Map<String, String> replacements){
        this(DEFAULT_LENGTH);
        this.replacements = replacements;
    }
    
    public SQLUniqueNameGenerator(int idLength) {
        super(idLength, true);
    }
    
    public SQLUniqueNameGenerator(int idLength, Map<String, String> replacements){
        super(idLength, true);
        this.replacements = replacements;
    }
    
    private String customIdPrefix = DEFAULT_CUSTOM_ID_PREFIX;

    public String getCustomIdPrefix() {
        return customIdPrefix;
    }

    public void setCustomIdPrefix(String customIdPrefix) {
        this.customIdPrefix = customIdPrefix;
    }
    
    @Override
    protected String convert(String candidate) throws Exception {
        if(candidate == null){
            return null;
        }
        String tmp = convert(candidate, '_').toUpperCase();
        // \W also turns characters the base helper keeps, such as '.', into '_', so "Mol. Wt" ends
        // as "C_MOL__WT".
        tmp = tmp.replaceAll("\\W", "_");
        tmp = doCaseInsensitiveReplacements(tmp);
        // The prefix is added before truncation, so it survives unless it is longer than idLength.
        return customIdPrefix + tmp;
    }

    private String doCaseInsensitiveReplacements(String candidate) {
        String result = candidate;
        for (Map.Entry<String, String> entry:replacements.entrySet()) {
            // Keys are regular expressions matched case-insensitively and values are replacement
            // strings, so '$' and '\' in a value refer to groups or escape. Entries apply in the
            // map's iteration order, each to the previous result.
            Pattern pattern = Pattern.compile(entry.getKey(), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(result);
            StringBuffer temp = new StringBuffer();
            while (matcher.find()) {
               matcher.appendReplacement(temp, entry.getValue());
            }
            result = matcher.appendTail(temp).toString();
        }
        return result;
    }
    
}
