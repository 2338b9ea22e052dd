/*
 * Stores the rows of one table in an insertion-ordered map, under integer ids drawn from a
 * sequence that starts at 1 and only counts upward, so a deleted row's id is not handed out again.
 * With duplicate filtering on, a set of HashedData wrappers mirrors the stored values, and insert
 * and update refuse data already present. The table also holds its TableMeta, which updateMetaData
 * replaces as a whole.
 */
package beldetia.jchem.simpledb;

import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.TableMeta;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;
import com.google.common.collect.UnmodifiableIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Table<V> implements Iterable<Map.Entry<Integer,V>> {


    private static final class Sequence {
        private final int step;
        private int actual;

        public Sequence(int from, int step) {
            this.step = step;
            // Starting one step back makes the first next() return from: with from 1 and step 1,
            // actual starts at 0 and next() yields 1, 2, 3.
            actual = from - step;
        }

        public synchronized int next() {
            actual += step;
            return actual;
        }

        public synchronized int last() {
            return actual;
        }
    }

    private final Map<Integer, V> dataSet = new LinkedHashMap<Integer, V>();
    private final Sequence sequence;
    private final String name;
    private TableMeta meta = new TableMeta(null);
    private final boolean isDuplicateFiltered;
    private final Set<HashedData<V>> uniqueDataSet;

    public TableMeta getMeta() {
        // The name is set on every read, because the initial meta is built with a null name and a
        // meta returned by an updater may carry another one.
        meta.setName(name);
        return meta;
    }

    public Table(String name) {
        this(name, false);
    }

    public Table(String name, boolean isDuplicateFiltered) {
        this.name = name;
        sequence = new Sequence(1, 1);
        this.isDuplicateFiltered = isDuplicateFiltered;
        uniqueDataSet = new HashSet<HashedData<V>>();
    }

    public String getName() {
        return name;
    }

    /**
     * @return The id of inserted row or null if the row is duplicated and insert prevented.
     */
    public Integer insert(V data) {
        if (isDuplicateFiltered) {
            HashedData<V> hashed = new HashedData<V>(data);
            if (uniqueDataSet.contains(hashed)) {
                // Duplicate data found
                return null;
            }

            // Duplicate not found ==> insertion approved
            uniqueDataSet.add(hashed);
        }

        // A rejected duplicate uses up no id, since next() runs only after the check.
        dataSet.put(sequence.next(), data);
        return sequence.last();
    }

    /**
     * Returns index on success, null when the index is unknown and -1 when filtering finds the new
     * data already stored. Replacing a row with data equal to its current value is therefore
     * refused as a duplicate.
     */
    public Integer update(Integer index, V data) {
        // An unknown index leaves the unique set as it is.
        if (isDuplicateFiltered && dataSet.containsKey(index)) {
            HashedData<V> hashed = new HashedData<V>(data);
            if (uniqueDataSet.contains(hashed)) {
                // Duplicate data found
                return -1;
            }

            // Duplicate not found ==> insertion approved
            uniqueDataSet.add(hashed);
            // The new wrapper is added before the old one is removed; the two cannot be equal
            // here, since equal data already returned -1.
            uniqueDataSet.remove(new HashedData<V>(get(index))); // remove old value.
        }

        if (dataSet.containsKey(index)) {
            dataSet.put(index, data);
            return index;
        }
        return null;
    }

    public V delete(Integer index) {
        if (isDuplicateFiltered) {
            // remove old value.
            uniqueDataSet.remove(new HashedData<V>(get(index)));
        }
        return dataSet.remove(index);
    }

    public V get(Integer index) {
        return dataSet.get(index);
    }

    /**
     * This iterator writes through, so removing through it deletes the row from the map;
     * deleteMolecules relies on that.
     */
    public Iterator<Map.Entry<Integer, V>> iterator() {
        return dataSet.entrySet().iterator();
    }


    private static Ordering<Integer> ordering = Ordering.natural().nullsLast();

    public UnmodifiableIterator<Map.Entry<Integer, V>> sortedIterator() {
        return sortedIterator(null);
    }

    /**
     * Sorts a copy of the entries, so the table's own order is untouched; without a comparator the
     * rows come in ascending id order. The returned iterator refuses remove.
     */
    public UnmodifiableIterator<Map.Entry<Integer, V>> sortedIterator(Comparator<Map.Entry<Integer, V>> comparator) {
        List<Map.Entry<Integer, V>> dataList = new ArrayList<Map.Entry<Integer, V>>();
        dataList.addAll(dataSet.entrySet());
        Collections.sort(dataList, comparator == null ?
                ordering.onResultOf(new Function<Map.Entry<Integer, V>, Integer>() {
                    @Override
                    public Integer apply(Map.Entry<Integer, V> entry) {
                        return entry.getKey();
                    }
                }) : comparator
        );
        return Iterators.unmodifiableIterator(dataList.iterator());
    }

    public int size() {
        return dataSet.entrySet().size();
    }

    public Set<Integer> idSet() {
        // A live view of the map's keys, not a copy.
        return dataSet.keySet();
    }

    public void updateMetaData (DBMetaDataProvider.ObjectUpdater<TableMeta> updater) {
        // The updater receives the current meta with its name set, and whatever it returns becomes
        // the meta.
        meta = updater.update(getMeta());
    }
}
