/*
 * Checks MMetadata field-name normalisation and label keeping, copies that are independent and
 * uniquely named, a round trip of enhanced metadata through engine metadata, and the column limit.
 * It also checks edge id validation on connect and the key order of WFormatTable.
 */
package org.aldetec.wrangler.graph.model;

import static org.aldetec.wrangler.graph.model.MMetadataFieldType.DATE;
import static org.aldetec.wrangler.graph.model.MMetadataFieldType.DECIMAL;
import static org.aldetec.wrangler.graph.model.MMetadataFieldType.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldetec.data.Defaults;
import org.aldetec.wrangler.job.model.exception.NumberOfColumnsExceeededException;
import org.aldetec.wrangler.job.model.format.ColumnIdentification;
import org.aldetec.wrangler.job.model.format.WFormatTable;
import org.aldetec.wrangler.job.model.format.WPrimitiveType;
import org.junit.jupiter.api.Test;

class MMetadataTest {

	/**
	 * Every field is a string field with no label.
	 */
	private static MMetadata metadata(MGraph graph, String id, String... names) {
		List<MMetadataField> fields = new ArrayList<>();
		for (String name : names) {
			fields.add(new MMetadataField(name, null, STRING));
		}
		return new MMetadata(graph, id, "rec", null, null, null, null, 0, null, fields);
	}

	private static String namesAndLabels(MMetadata metadata) {
		StringBuilder result = new StringBuilder();
		metadata.getFields().forEach(f -> result.append(f.getName()).append('/').append(f.getLabel()).append(' '));
		return result.toString().trim();
	}

	@Test
	void normalisesFieldNamesKeepingLabels() {
		MGraph graph = new MGraph("g");
		// Spaces become underscores, duplicates get _1, a leading digit gets a _ prefix, and
		// diacritics are stripped. The label keeps the original only when the name changed and is
		// null otherwise.
		MMetadata meta = metadata(graph, "Metadata0", "Customer name", "count", "count", "1st", "ok_name", "Čísla");
		assertEquals("Customer_name/Customer name count/null count_1/count _1st/1st ok_name/null Cisla/Čísla", namesAndLabels(meta));

		// count and count_1 already exist, so the inserted field becomes count_2; the 13-character
		// prefix is "count_2/count".
		meta.addField(new MMetadataField("count", null, STRING), 0);
		// Renaming to a name already in use yields Customer_name_1, and its label is the requested
		// name.
		meta.renameField("ok_name", "Customer_name");
		assertEquals("count_2/count", namesAndLabels(meta).substring(0, 13));
		assertEquals("Customer_name", meta.getField("Customer_name_1").getLabel());
	}

	@Test
	void copiesAreIndependentAndUniquelyNamed() {
		MGraph graph = new MGraph("g");
		MMetadata meta = metadata(graph, "Metadata0", "a b", "a_b");
		Map<String, String> dateFormat = new HashMap<>(Map.of("format", "dd.MM.yyyy", "locale", "cs.CZ", "timeZone", "UTC", "x", "y"));
		meta.addField(new MMetadataField("d", null, DATE, dateFormat), 2);
		meta.getField("a_b").setContainerType(MMetadataFieldContainerType.LIST);

		// Copying under the same id yields Metadata0_1, and the record name becomes rec_1.
		MMetadata copy = meta.createCopy("Metadata0");
		// Switching the copy to decimal drops the date format, locale and time zone, keeps the
		// unknown x, and adds length 32 and scale 10, while the original keeps its format.
		copy.getField("d").setType(DECIMAL);

		assertEquals("Metadata0_1", copy.getId());
		assertEquals("rec_1", copy.getName());
		assertEquals(namesAndLabels(meta), namesAndLabels(copy));
		assertEquals(Map.of("x", "y", "length", "32", "scale", "10"), copy.getField("d").getProperties());
		assertEquals("dd.MM.yyyy", meta.getField("d").getProperties().get("format"));
		assertEquals(MMetadataFieldContainerType.LIST, copy.getField("a_b").getContainerType());
	}

	@Test
	void enhancedMetadataRoundTripsThroughEngineMetadata() {
		MGraph graph = new MGraph("g");
		MMetadata meta = metadata(graph, "Metadata0", "a");
		MMetadata.enhanceMetadata(meta);

		// The errors field added by enhancement must come back as VARIANT after conversion to
		// engine metadata and back.
		MMetadata back = MMetadata.fromEngineMetadata(meta.toEngineMetadata(), graph, "Metadata1", true);

		assertEquals(MMetadataFieldType.VARIANT, back.getField(MMetadataField.ERRORS_FIELD).getType());
	}

	@Test
	void limitsUserColumnsOnly() {
		MGraph graph = new MGraph("g");
		// Exactly the maximum number of user columns is allowed, and neither enhancement nor
		// copying counts toward it.
		String[] names = new String[Defaults.Wrangler.MAX_NUMBER_OF_COLUMNS];
		for (int i = 0; i < names.length; i++) {
			names[i] = "c" + i;
		}
		MMetadata meta = metadata(graph, "Metadata0", names);
		MMetadata.enhanceMetadata(meta);
		meta.createCopy("Metadata1");

		NumberOfColumnsExceeededException e = assertThrows(NumberOfColumnsExceeededException.class,
				() -> meta.addField(new MMetadataField("one_more", null, STRING), 0));
		// The message counts the rejected field, so with the limit at n it reports n + 1 columns.
		assertEquals("Data set has " + (names.length + 1) + " columns. Maximum allowed number of columns is " + names.length + ".", e.getMessage());
	}

	@Test
	void rejectsOccupiedAndInvalidEdgeIds() {
		MSubgraph graph = new MSubgraph("g");
		MMetadata meta = metadata(graph, "Metadata0", "a");
		MComponent a = graph.getOrCreatePhase(0).addComponent("STAGE__1__STEP__1", "T", "a");
		MComponent b = graph.getOrCreatePhase(0).addComponent("STAGE__1__STEP__2", "T", "b");
		// A null id gives the default STAGE__1__STEP__1__Edge, so a second null-id edge from a
		// would collide with it.
		a.connectOutputEdge(0, b, 0, meta, 1, 1, null);

		assertThrows(EdgeIdOccupiedException.class, () -> a.connectOutputEdge(1, b, 1, meta, 1, 1, null));
		// Connecting through BetweenStepEdge wraps the occupied-id exception in an
		// IllegalStateException.
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> new MEdge.BetweenStepEdge(a, 2, meta, 1, 1).connect(b, 2));
		assertInstanceOf(EdgeIdOccupiedException.class, e.getCause());
		// An edge name containing a space is rejected.
		assertThrows(IllegalArgumentException.class, () -> a.connectOutputEdge(3, b, 3, meta, 1, 1, "to b"));
		assertThrows(IllegalArgumentException.class, () -> a.connectOutputEdge(0, b, 4, meta, 1, 2, null));

		// Disconnecting frees the default id, so the same connection succeeds again with it.
		b.disconnectInputEdge(0);
		a.connectOutputEdge(0, b, 0, meta, 1, 1, null);
		assertEquals("STAGE__1__STEP__1__Edge", a.getOutputEdges().get(0).getId());
	}

	@Test
	void formatTableKeysByNameAndType() {
		WFormatTable table = new WFormatTable();
		table.addFormattingProperty("b", WPrimitiveType.DATE, "format", "yyyy");
		table.addFormattingProperty("a", WPrimitiveType.STRING, "locale", "en");
		table.addFormattingProperty("a", WPrimitiveType.DATE, "format", "dd");
		table.addFormattingProperty("a", WPrimitiveType.DATE, "timeZone", "UTC");

		// Properties are kept per name and type pair, so "a" as DATE collects only its own two
		// entries.
		assertEquals(Map.of("format", "dd", "timeZone", "UTC"), table.getFormattingProperties("a", WPrimitiveType.DATE));
		assertNull(table.getFormattingProperties("b", WPrimitiveType.STRING));
		// Keys come back sorted by name, then type, not in insertion order.
		assertEquals(List.of(new ColumnIdentification("a", WPrimitiveType.DATE), new ColumnIdentification("a", WPrimitiveType.STRING),
				new ColumnIdentification("b", WPrimitiveType.DATE)), new ArrayList<>(table.getAllFormats().keySet()));
	}
}
