/*
 * Maps master column names to slave column names in insertion order and converts them to and from
 * a string such as "mA=sA,mB=sB". format walks the same pairs to build a hash-join key: each name
 * is replaced through a caller-supplied mapping and prefixed with "$", and pairs are separated by
 * ";".
 */
package org.aldetec.wrangler.job.model.step.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.aldetec.util.string.StringUtils;

/**
 * This is a model of a (de)serializer for step property with list of joint columns, delimited by comma
 * Each item on the list contains a pair of master column name and slave column name, divided by '='
 * Valid value example:
 * masterColumnA=slaveColumnA,masterColumnB=slaveColumnB
 *
 *
 */
public class JoinKey {

    private static final String DELIMITER = ",";
	
	private static final String PAIR_DELIMITER = "=";
	
    private static final String COL_MARKER = "$";

    private static final String HASH_JOIN_DELIMITER = ";";
	
	/**
	 * LinkedHashMap keeps pairs in parsed order, so serialize reproduces that order and the master
	 * and slave lists line up by index; a repeated master name keeps its first position but takes
	 * the last slave name.
	 */
	private Map<String,String> columnMapping = new LinkedHashMap<>();
	
	public Map<String,String> getColumnMapping(){
		return columnMapping;
	}
	
	public List<String> getListOfMasterColumns(){
		return new ArrayList<>(columnMapping.keySet());
	}
	
	public List<String> getListOfSlaveColumns(){
		return new ArrayList<>(columnMapping.values());
	}
	
	/**
	 * Looks up each master name in masterMapping and each slave name in slaveMapping; for the pair
	 * a=b with a mapped to x and b to y, the result is "$x=$y".
	 */
	public String asHashJoinKey(Map<String, String> masterMapping, Map<String, String> slaveMapping) {
	    return format(this, true, masterMapping, slaveMapping);
	}
	
	public static String serialize(JoinKey joinKey) {
		return format(joinKey, false, null, null);
	}
	
	/**
	 * One loop serves both outputs: the flag picks the pair separator and decides whether names
	 * are written directly or replaced through the mappings with a "$" prefix.
	 */
	private static String format(JoinKey joinKey, boolean asHashJoinKey, Map<String, String> masterMapping, Map<String, String> slaveMapping) {
		StringBuilder value = new StringBuilder();
		boolean firstPair = true;
        for (Map.Entry<String,String> colPair : joinKey.getColumnMapping().entrySet()) {
        	if (firstPair) {
        		firstPair = false;
            } else if (asHashJoinKey) {
                value.append(HASH_JOIN_DELIMITER);
        	} else {
        		value.append(DELIMITER);
        	}
        	if (asHashJoinKey) {
        	    value.append(COL_MARKER);
                value.append(masterMapping.get(colPair.getKey()));
        	} else {
        	    value.append(colPair.getKey());
        	}
            
        	value.append(PAIR_DELIMITER);

            if (asHashJoinKey) {
                value.append(COL_MARKER);
                value.append(slaveMapping.get(colPair.getValue()));
            } else {
                value.append(colPair.getValue());
            }
        }
                
		return value.toString();
	}

	public static JoinKey deserialize(String value) {
		JoinKey result = new JoinKey();
		if (StringUtils.isEmpty(value)) {
		    throw new IllegalArgumentException("Join key cannot be empty");
		}
		for (String keyPair : Arrays.asList(value.split(DELIMITER))) {
            String[] pair = keyPair.split(PAIR_DELIMITER);
            // Each comma-separated item must split on "=" into exactly two parts; "a" or "a=b=c"
            // fails, and because split drops trailing empty strings, "a=" gives one part and fails
            // too.
            if (pair.length != 2 || "".equals(pair[1])) {
                throw new IllegalArgumentException("Join key is missing target column or has wrong format: " + value);
            }
            result.getColumnMapping().put(pair[0], pair[1]);
        }
		return result;
	}
	
}
