/*
 * Tallies how often each string value of one field property was seen across sampled cells, and
 * reduces the tally to a single chosen value. Precision properties resolve to the largest observed
 * number, all others to the most frequent value.
 */
package org.aldetec.wrangler.metadata;

import java.util.HashMap;
import java.util.Map;

public class FieldPropertyValues {
    private String name;
    private boolean precisionProperty;

    private Map<String, Integer> valueCounter;

    public FieldPropertyValues(String name, boolean precisionProperty) {
        this.name = name;
        this.precisionProperty = precisionProperty;
        valueCounter = new HashMap<String, Integer>();
    }

    /**
     * @return property name
     */
    public String getName() {
        return name;
    }

    public void addValue(String value) {
        // The first sighting stores 1 and later ones increment; a null value is counted like any
        // other key, since HashMap accepts it.
        int count =  valueCounter.containsKey(value) ? valueCounter.get(value) + 1 : 1;
        valueCounter.put(value, count);
    }

    /**
     * @return maximum value for precision properties, otherwise the most common value
     */
    public String getValue() {
        if (precisionProperty) {
            return getMaxLength();
        } else {
            return getMaxOccurrence();
        }
    }

    /**
     * For precision properties - returns maximum value observed.
     */
    private String getMaxLength() {
        int maxLength = 0;
        for (String val : valueCounter.keySet()) {
            // Keys must be decimal integer strings here, otherwise parseInt throws
            // NumberFormatException; with no values recorded the result is "0".
            int l = Integer.parseInt(val);
            if (l > maxLength) {
                maxLength = l;
            }
        }
        return String.valueOf(maxLength);
    }

    /**
     * For format properties - returns the most common property.
     */
    private String getMaxOccurrence() {
        int maxOccurrence = 0;
        String preferredValue = null;
        for (Map.Entry<String, Integer> val : valueCounter.entrySet()) {
            // The strict comparison keeps the first entry reached on a tie, and HashMap iteration
            // order decides which one that is; an empty tally returns null.
            if (val.getValue() > maxOccurrence) {
                maxOccurrence = val.getValue();
                preferredValue = val.getKey();
            }
        }
        return preferredValue;
    }

}
