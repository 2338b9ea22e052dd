/*
 * Maps raw names to ids that are unique within one call. The subclass's convert cleans each name,
 * the result is cut to idLength, and a counter suffix is added while it clashes with an id already
 * reserved. The reserved set starts with the caller's invalid names and gains each accepted id
 * before the next name is handled. convert(String, char) is a shared ASCII cleaning step that
 * subclasses may reuse.
 */
package beldetia.jchem.experimental.importer.util;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractUniqueNameGenerator implements UniqueNameGenerator{
    
    public AbstractUniqueNameGenerator(int idLength, boolean caseInsensitive){
        this.idLength = idLength;
        this.caseInsensitive = caseInsensitive;
    }
    
    public AbstractUniqueNameGenerator(int idLength, String counterPrefix, String counterPostfix, boolean caseInsensitive){
        this(idLength, caseInsensitive);
        this.counterPrefix = counterPrefix;
        this.counterPostfix = counterPostfix;
    }
    
    private final static String GENERATED = "generated";
    
    private final static String REGEX = "[\\p{InCombiningDiacriticalMarks}]+";

    /**
     * Accents are removed by NFKD decomposition and deletion of combining marks, characters the
     * class below rejects become spaces, and whitespace runs become the given char, so "  Café au
     * lait " with '_' gives "Cafe_au_lait". Null stays null, and an empty result becomes
     * "generated".
     */
    protected String convert(String candidate, char whiteSpaceReplacement) throws UnsupportedEncodingException {
        if(candidate == null) {
            return null;
        }
        candidate = Normalizer.normalize(candidate, Normalizer.Form.NFKD);
        candidate = new String(candidate.replaceAll(REGEX, "").getBytes("ASCII"), "ASCII");
        candidate = candidate.replaceAll("[^A-Za-z0-9-~\\._]"," ");
        candidate = candidate.trim();
        candidate = candidate.replaceAll("[\\s]+",Character.toString(whiteSpaceReplacement));
        if ("".equals(candidate)) {
            candidate = GENERATED;
        }
        return candidate;
    }    
    
    private int idLength = 20;    
    
    /**
     * With "-" before and "" after the counter, a clash on "name" gives "name-2"; both stay empty
     * unless the four-argument constructor sets them.
     */
    private String counterPrefix = "";
    
    private String counterPostfix = "";
    
    /**
     * When true, clashes are found on lower-cased names, but the ids keep their case.
     */
    private boolean caseInsensitive = false;
    
    public int getIdLength() {
        return idLength;
    }

    public void setIdLength(int idLength) {
        this.idLength = idLength;
    }
    
    protected abstract String convert(String name) throws Exception;
    
    @Override
    public Map<String,String> createUniqueMapping(Collection<String> rawNames) throws Exception {
        return createUniqueMapping(rawNames, new ArrayList<String>());
    }
    
    @Override
    public Map<String,String> createUniqueMapping(Collection<String> rawNames, Collection<String> invalidNames) throws Exception {
        // The map keeps the order of rawNames; a raw name given twice keeps only its later id,
        // though both ids stay reserved.
        Map<String, String> result = new LinkedHashMap<String, String>();
        Set<String> assignedIds = new HashSet<String>(invalidNames);
        for (String rawName: rawNames) {
            String tempName = convert(rawName); 
            // An empty converted name is replaced so that every id has text; a null passes through
            // and maps to null.
            if("".equals(tempName)) {
                tempName = GENERATED;
            }
            tempName = convertToUniqueIdWithCounter(tempName, assignedIds);
            assignedIds.add(tempName);
            result.put(rawName, tempName);
        }
        return result;
    }
    
    /**
     * Ensures that all Ids are unique by adding a counter suffix on collision
     * @param candidate the new name
     * @param invalidNames the names which are not allowed
     * @return a unique name or null if candidate is null
     */
    private String convertToUniqueIdWithCounter(String candidate, Set<String> invalidNames) {
        if (candidate == null) {
            return null;
        }
        int counter = 2;
        String uniqueCandidate = prefix(candidate, idLength);
        int lastPrefixLength = 0;
        Set<String> unifiedInvalidNames = invalidNames;
        // A lower-cased copy is built on each call, so the shared set keeps the original case.
        if(caseInsensitive) {
            unifiedInvalidNames = new HashSet<String>();
            for(String name: invalidNames) {
                unifiedInvalidNames.add(name.toLowerCase());
            }
        }
        String unifiedUniqueCandidate = caseInsensitive ? uniqueCandidate.toLowerCase() : uniqueCandidate;
        // Each pass swaps the previous counter suffix, whose length is lastPrefixLength, for the
        // next one: with suffix "-" and "foo" and "foo-2" taken, "foo" becomes "foo-2" and then
        // "foo" plus "-3". With idLength 25, a 25-character name keeps 24 characters plus "2", and
        // 23 characters once the counter reaches 10.
        while (unifiedInvalidNames.contains(unifiedUniqueCandidate)) {
            String tempPostfix = counterPrefix + Integer.toString(counter) + counterPostfix;
            int cutPoint = Math.min(
                    uniqueCandidate.length() - lastPrefixLength, 
                    idLength - tempPostfix.length());
            uniqueCandidate =
                    uniqueCandidate.substring(0, cutPoint)
                    + tempPostfix;
            unifiedUniqueCandidate = caseInsensitive ? uniqueCandidate.toLowerCase() : uniqueCandidate;
            lastPrefixLength = tempPostfix.length();
            counter++;
        }
        return uniqueCandidate;
    }
    
    private String prefix(String s, int length) {
        if (s == null) {
            return null;
        }
        return s.length() < length ? s : s.substring(0, length);
    }
}
