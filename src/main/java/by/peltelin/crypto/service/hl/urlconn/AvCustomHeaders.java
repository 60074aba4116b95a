/*
 * Reads HTTP response headers kept in one flat string array of alternating names and values. Each
 * lookup scans the array: by name, where case is ignored, or by pair index. The array is also
 * turned into a sorted name set, a per-name value list, a text dump or a map of lists.
 */
package by.peltelin.crypto.service.hl.urlconn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class AvCustomHeaders {

    /**
     * The name of pair i is at 2*i and its value at 2*i+1.
     */
    private String[] headers;

    public AvCustomHeaders(String[] headers) {
        this.headers = headers;
    }

    public String getValue(String key) {
        // Scans backwards, so the last pair with a matching name wins. Example: {"A","1","a","2"}
        // gives "2" for "A". It starts on the last whole pair, so a trailing lone name is skipped.
        for (int i = getSize() * 2 - 2; i >= 0; i -= 2) {
            if (key.equalsIgnoreCase(headers[i])) {
                return headers[i + 1];
            }
        }
        return null;
    }

    public int getSize() {
        // Integer division drops a trailing unpaired name: a length of 5 gives 2 pairs.
        return headers.length / 2;
    }

    public String getName(int index) {
        // The index is not checked against getSize(); an index past the array throws
        // ArrayIndexOutOfBoundsException.
        return headers[index * 2];
    }

    public String getValue(int index) {
        return headers[index * 2 + 1];
    }

    public Set<String> getNames() {
        // With a case-insensitive order, "Accept" and "accept" count as one name, and the first
        // one seen is kept.
        TreeSet<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < getSize(); i++) {
            result.add(getName(i));
        }
        return Collections.unmodifiableSet(result);
    }

    public List<String> getValues(String fieldName) {
        List<String> result = null;
        for (int i = 0; i < getSize(); i++) {
            if (fieldName.equalsIgnoreCase(getName(i))) {
                if (result == null) {
                    result = new ArrayList<>(2);
                }
                result.add(getValue(i));
            }
        }
        // Callers get an unmodifiable empty list, never null, when no pair matches.
        return result != null ? Collections.unmodifiableList(result) : Collections.emptyList();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        int size = getSize();
        for (int i = 0; i < size; i++) {
            result.append(getName(i)).append(": ").append(getValue(i)).append("\n");
        }
        return result.toString();
    }

    public Map<String, List<String>> getHeaderFieldMap() {
        Map<String, List<String>> result = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        int size = getSize();
        for (int i = 0; i < size; i++) {
            // Keys are stored in lower case. The map still finds them in any case, so
            // "Content-Type" and "content-type" values share one list, in array order.
            String fieldName = getName(i).toLowerCase(Locale.US);
            List<String> list = result.get(fieldName);
            if (list == null) {
                list = new ArrayList<String>(2);
                result.put(fieldName, list);
            }
            list.add(getValue(i));
        }
        return result;
    }
}
