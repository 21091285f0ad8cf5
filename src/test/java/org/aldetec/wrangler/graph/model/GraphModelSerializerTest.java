/*
 * Builds a small laid-out subgraph with components, plain and enhanced metadata, parameters, a
 * note and reject dictionary entries, and writes it to a file. The file is then checked both as
 * raw text and through XPath: CDATA for CTL, node order by guiX, edge metadata and debug mode,
 * normalised field names with labels, decimal defaults, date formats, parameters, the note and the
 * dictionary. A second test requires a write to a directory to fail with a wrapped
 * FileNotFoundException.
 */
package org.aldetec.wrangler.graph.model;

import static org.aldetec.wrangler.graph.model.MMetadataFieldType.DATE;
import static org.aldetec.wrangler.graph.model.MMetadataFieldType.DECIMAL;
import static org.aldetec.wrangler.graph.model.MMetadataFieldType.LONG;
import static org.aldetec.wrangler.graph.model.MMetadataFieldType.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.aldetec.exception.AldetecRuntimeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class GraphModelSerializerTest {

	@TempDir
	Path tmp;

	@Test
	void writesLaidOutSubgraph() throws Exception {
		MSubgraph graph = new MSubgraph("job");
		MPhase phase = graph.getOrCreatePhase(0);
		MComponent reader = phase.addComponent("STAGE__0__STEP__0__SOURCE", "FLAT_FILE_READER", "Reader");
		reader.setProperty("fileURL", "data-in/a.csv");
		MComponent upper = phase.addComponent("STAGE__1__STEP__1", "REFORMAT", "Uppercase");
		upper.setProperty("transform", "//#CTL2\n$out.0.a = $in.0.b < 1 && true;");
		MComponent trim = phase.addComponent("STAGE__1__STEP__2", "REFORMAT", "Trim");
		Map<String, String> dateProperties = new HashMap<>(Map.of("format", "yyyy-MM-dd", "timeZone", "UTC"));
		MMetadata meta = new MMetadata(graph, "Metadata0", "rec", null, "\n", ',', null, 0, null, new ArrayList<>(List.of(
				new MMetadataField("Customer name", null, STRING), new MMetadataField("count", null, LONG),
				new MMetadataField("price", null, DECIMAL), new MMetadataField("born", null, DATE, dateProperties))));
		graph.addMetadata(meta);
		// The copy gets id Metadata1 and record name rec_1, and enhancing it adds the w__errors
		// field that later shows up as a variant.
		MMetadata enhanced = meta.createCopy("Metadata1");
		MMetadata.enhanceMetadata(enhanced);
		graph.addMetadata(enhanced);
		// Null edge names give default ids, such as STAGE__1__STEP__1__Edge for the upper→trim
		// edge.
		graph.getSubgraphInput().connectOutputEdge(0, reader, 0, meta, 0, 0, null);
		reader.connectOutputEdge(0, upper, 0, meta, 1, 0, null);
		upper.connectOutputEdge(0, trim, 0, enhanced, 1, 1, null);
		trim.connectOutputEdge(0, graph.getSubgraphOutput(), 0, enhanced, 1, 2, null);
		// The true flag makes this parameter appear as a dynamicValue attr, while LIMIT is written
		// as a plain value attribute.
		graph.addParameter("W__TODAY", "//#CTL2\ntoday()", true);
		graph.addParameter("LIMIT", "10", false);
		MNote note = new MNote(graph, "_NOTE1");
		note.setRichText("h3. Job");
		graph.addNote(note);
		// Called twice, yet the file must hold exactly two map dictionary entries with long
		// content marked as output.
		graph.initializeDictionaryForRejects();
		graph.initializeDictionaryForRejects();
		// Empty zone sets, so only the main flow is placed.
		GraphModelLayout.layout(graph, Set.of(), Set.of());
		File file = tmp.resolve("job.sgrf").toFile();
		graph.persistToFile(file);

		// Checked on the raw text because CTL must sit in CDATA with < and && unescaped, which a
		// DOM parse would hide.
		assertTrue(Files.readString(file.toPath()).contains("<![CDATA[//#CTL2\n$out.0.a = $in.0.b < 1 && true;]]>"));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		XPath xp = XPathFactory.newInstance().newXPath();
		assertEquals("subgraph", xp.evaluate("/Graph/@nature", doc));
		assertEquals("data-in/a.csv", xp.evaluate("//Node[@id='STAGE__0__STEP__0__SOURCE']/@fileURL", doc));
		int previousX = -1;
		// guiX must rise strictly along the flow from subgraph input to subgraph output.
		for (String id : List.of("SUBGRAPH_INPUT", "STAGE__0__STEP__0__SOURCE", "STAGE__1__STEP__1", "STAGE__1__STEP__2", "SUBGRAPH_OUTPUT")) {
			int x = Integer.parseInt(xp.evaluate("//Node[@id='" + id + "']/@guiX", doc));
			assertTrue(x > previousX, id);
			previousX = x;
		}
		assertEquals("Metadata1", xp.evaluate("//Edge[@fromNode='STAGE__1__STEP__1:0' and @toNode='STAGE__1__STEP__2:0']/@metadata", doc));
		assertEquals("OFF", xp.evaluate("//Edge[@id='STAGE__1__STEP__1__Edge']/@debugMode", doc));
		String fields = "//Metadata[@id='Metadata0']/Record/Field";
		// The space in "Customer name" becomes an underscore in the field name, and the original
		// text is kept as its label.
		assertEquals("Customer name", xp.evaluate(fields + "[@name='Customer_name']/@label", doc));
		assertEquals("long", xp.evaluate(fields + "[@name='count']/@type", doc));
		// A decimal field created without properties gets length 32 and scale 10.
		assertEquals("32/10", xp.evaluate("concat(" + fields + "[@name='price']/@length, '/', " + fields + "[@name='price']/@scale)", doc));
		assertEquals("date yyyy-MM-dd UTC", xp.evaluate("concat(" + fields + "[@name='born']/@type, ' ', "
				+ fields + "[@name='born']/@format, ' ', " + fields + "[@name='born']/@timeZone)", doc));
		assertEquals("rec_1", xp.evaluate("//Metadata[@id='Metadata1']/Record/@name", doc));
		assertEquals("variant", xp.evaluate("//Metadata[@id='Metadata1']/Record/Field[@name='w__errors']/@type", doc));
		assertEquals("//#CTL2\ntoday()", xp.evaluate("//GraphParameter[@name='W__TODAY']/attr[@name='dynamicValue']", doc));
		assertEquals("10", xp.evaluate("//GraphParameter[@name='LIMIT']/@value", doc));
		assertEquals("h3. Job", xp.evaluate("//RichTextNote[@id='_NOTE1']/attr[@name='text']", doc));
		assertEquals("2", xp.evaluate("count(//Dictionary/Entry[@type='map' and @contentType='long' and @output='true'])", doc));
	}

	@Test
	void failsOnUnwritableFile() {
		// tmp is a directory, so opening it as a file fails; the serializer wraps the
		// FileNotFoundException as its cause.
		AldetecRuntimeException e = assertThrows(AldetecRuntimeException.class,
				() -> GraphModelSerializer.persistToFile(new MSubgraph("job"), tmp.toFile()));
		assertInstanceOf(FileNotFoundException.class, e.getCause());
	}
}
