package org.aldetec.wrangler.job.persistence.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.UnmarshalException;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.wrangler.job.model.source.WCSVSource;
import org.aldetec.wrangler.job.model.source.WConnectorSource;
import org.aldetec.wrangler.job.model.source.WExcelSource;
import org.aldetec.wrangler.job.model.source.WSource;
import org.junit.jupiter.api.Test;

class SourceRepositoryTest {

	private static String save(WSource source) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SourceRepository.save(source, out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static WSource load(String xml) throws Exception {
		return SourceRepository.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void csvSourceRoundTrip() throws Exception {
		WCSVSource source = new WCSVSource("Orders <2024>", "data-in/orders & more.csv");
		source.setId("src-1");
		source.setEncoding("windows-1250");
		source.setFieldDelimiter('\t');
		source.setQuoteChar('\'');
		source.setSkipSourceRows(2);

		String xml = save(source);
		assertTrue(xml.contains("<CsvSource>"), xml);
		assertTrue(xml.contains("<format>CSV</format>"), xml);
		assertTrue(xml.contains("<fieldDelimiter>&#9;</fieldDelimiter>"), xml);

		WCSVSource loaded = (WCSVSource) load(xml);
		assertEquals("src-1", loaded.getId());
		assertEquals("Orders <2024>", loaded.getName());
		assertEquals("data-in/orders & more.csv", loaded.getRawFilePath());
		assertEquals("windows-1250", loaded.getEncoding());
		assertEquals('\t', loaded.getFieldDelimiter());
		assertEquals('\'', loaded.getQuoteChar());
		assertEquals(2, loaded.getSkipSourceRows());
	}

	@Test
	void excelAndConnectorSources() throws Exception {
		WExcelSource excel = new WExcelSource("Sheet source", "data-in/book.xlsx");
		excel.setId("src-2");
		excel.setSheet("Q1 \"final\"");
		excel.setFirstCell("C3");
		excel.setHeaderPresent(true);
		String xml = save(excel);
		assertTrue(xml.contains("<format>EXCEL</format>"), xml);
		WExcelSource loadedExcel = (WExcelSource) load(xml);
		assertEquals("src-2", loadedExcel.getId());
		assertEquals("data-in/book.xlsx", loadedExcel.getRawFilePath());
		assertEquals("Q1 \"final\"", loadedExcel.getSheet());
		assertEquals("C3", loadedExcel.getFirstCell());
		assertTrue(loadedExcel.isHeaderPresent());

		WConnectorSource connector = new WConnectorSource("Crm");
		connector.setId("src-3");
		connector.setLibraryCode("crm-lib");
		connector.setConnectorPath("./graph/subgraph/CrmReader.sgrf");
		Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("URL", "https://crm.example.com/api?a=1&b=2");
		parameters.put("TOKEN", "line1\nline2");
		connector.setParameters(parameters);
		WConnectorSource loadedConnector = (WConnectorSource) load(save(connector));
		assertEquals("src-3", loadedConnector.getId());
		assertEquals("Crm", loadedConnector.getName());
		assertEquals("crm-lib", loadedConnector.getLibraryCode());
		assertEquals("./graph/subgraph/CrmReader.sgrf", loadedConnector.getConnectorPath());
		assertEquals(parameters, loadedConnector.getParameters());
	}

	@Test
	void charactersXmlCannotHoldOrNotSingle() {
		WCSVSource delimiter = new WCSVSource("a", "a.csv");
		delimiter.setFieldDelimiter('\u0001');
		assertThrows(AldetecRuntimeException.class, () -> save(delimiter));
		WCSVSource quote = new WCSVSource("a", "a.csv");
		quote.setQuoteChar('\uFFFF');
		assertThrows(AldetecRuntimeException.class, () -> save(quote));

		String twoChars = "<CsvSource><name>a</name><fileProperties><format>CSV</format><filePath>a.csv</filePath>"
				+ "<csvProperties><fieldDelimiter>;;</fieldDelimiter></csvProperties></fileProperties></CsvSource>";
		assertThrows(AldetecRuntimeException.class, () -> load(twoChars));
	}

	@Test
	void unknownRootElement() {
		assertThrows(UnmarshalException.class, () -> load("<JsonSource><name>a</name></JsonSource>"));
	}
}
