/*
 * Keeps formatting properties per column, keyed by column name together with primitive type, so
 * one name used with two types holds two separate property maps. Each lookup builds a fresh
 * ColumnIdentification key, so matching depends on how that key orders within the TreeMap.
 */
package org.aldetec.wrangler.job.model.format;

import java.util.SortedMap;
import java.util.TreeMap;

import org.aldetec.wrangler.job.model.WModelElement;

public class WFormatTable extends WModelElement {
	private SortedMap<ColumnIdentification, SortedMap<String, String>> formatTable = new TreeMap<>();
	

	/**
	 * Returns the live table itself, so changes made through it change this model.
	 */
	public SortedMap<ColumnIdentification, SortedMap<String, String>> getAllFormats() {
		return formatTable;
	}


	/**
	 * Returns the live property map for this name and type, or null when no property was ever
	 * added for them.
	 */
	public SortedMap<String, String> getFormattingProperties(String columnName, WPrimitiveType columnType) {
		ColumnIdentification columnID = new ColumnIdentification(columnName, columnType);
		
		return formatTable.get(columnID);
	}

	
	public void addFormattingProperty(String columnName, WPrimitiveType columnType, String propertyName, String propertyValue) {
		ColumnIdentification columnID = new ColumnIdentification(columnName, columnType);
		SortedMap<String, String> properties = formatTable.get(columnID);
		
		// The first property for a column creates its map, so there is never an empty entry before
		// a property is put.
		if (properties == null) {
			properties = new TreeMap<String, String>();
			formatTable.put(columnID, properties);
		}
		
		properties.put(propertyName, propertyValue);
	}

}
