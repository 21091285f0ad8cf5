package org.aldetec.wrangler.job.persistence.target;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.UnmarshalException;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.wrangler.job.model.target.WCSVTarget;
import org.aldetec.wrangler.job.model.target.WConnectorTarget;
import org.aldetec.wrangler.job.model.target.WExcelTarget;
import org.aldetec.wrangler.job.model.target.WTarget;
import org.aldetec.wrangler.job.model.target.WTarget.ErrorHandling;
import org.junit.jupiter.api.Test;

class TargetRepositoryTest {

	private static String save(WTarget target) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TargetRepository.save(target, out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static WTarget load(String xml) throws Exception {
		return TargetRepository.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void csvTargetRoundTrip() throws Exception {
		WCSVTarget target = new WCSVTarget("Report & co", "data-out/report.csv", true);
		target.setId("tgt-1");
		target.setErrorHandling(ErrorHandling.SKIP_INVALID_RECORD);
		target.setEncoding("ISO-8859-2");
		target.setRecordDelimiter("\r\n");
		target.setFieldDelimiter("\t");
		target.setQuoteChar('"');
		target.setWriteHeader(true);

		String xml = save(target);
		assertTrue(xml.contains("<errorHandling>SKIP_INVALID_RECORD</errorHandling>"), xml);
		assertTrue(xml.contains("<recordDelimiter>&#13;&#10;</recordDelimiter>"), xml);

		WCSVTarget loaded = (WCSVTarget) load(xml);
		assertEquals("tgt-1", loaded.getId());
		assertEquals("Report & co", loaded.getName());
		assertEquals("data-out/report.csv", loaded.getRawOutputFilePath());
		assertTrue(loaded.isAppend());
		assertEquals(ErrorHandling.SKIP_INVALID_RECORD, loaded.getErrorHandling());
		assertEquals("ISO-8859-2", loaded.getEncoding());
		assertEquals("\r\n", loaded.getRecordDelimiter());
		assertEquals("\t", loaded.getFieldDelimiter());
		assertEquals('"', loaded.getQuoteChar());
		assertTrue(loaded.isWriteHeader());
	}

	@Test
	void excelAndConnectorTargets() throws Exception {
		WExcelTarget excel = new WExcelTarget("Book", "data-out/book.xlsx", false);
		excel.setId("tgt-2");
		excel.setErrorHandling(ErrorHandling.FAIL_JOB);
		excel.setSheetName("Out <1>");
		WExcelTarget loadedExcel = (WExcelTarget) load(save(excel));
		assertEquals("tgt-2", loadedExcel.getId());
		assertEquals("data-out/book.xlsx", loadedExcel.getRawOutputFilePath());
		assertFalse(loadedExcel.isAppend());
		assertEquals(ErrorHandling.FAIL_JOB, loadedExcel.getErrorHandling());
		assertEquals("Out <1>", loadedExcel.getSheetName());

		WConnectorTarget connector = new WConnectorTarget("Crm");
		connector.setId("tgt-3");
		connector.setErrorHandling(ErrorHandling.IGNORE_ERRORS);
		connector.setLibraryCode("crm-lib");
		connector.setConnectorPath("./graph/subgraph/CrmWriter.sgrf");
		Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("ENTITY", "Contact");
		parameters.put("BATCH", "100");
		connector.setParameters(parameters);
		WConnectorTarget loadedConnector = (WConnectorTarget) load(save(connector));
		assertEquals("tgt-3", loadedConnector.getId());
		assertEquals(ErrorHandling.IGNORE_ERRORS, loadedConnector.getErrorHandling());
		assertEquals("crm-lib", loadedConnector.getLibraryCode());
		assertEquals("./graph/subgraph/CrmWriter.sgrf", loadedConnector.getConnectorPath());
		assertEquals(parameters, loadedConnector.getParameters());
	}

	@Test
	void missingErrorHandlingMeansIgnoreErrors() throws Exception {
		WConnectorTarget connector = new WConnectorTarget("Crm");
		String xml = save(connector);
		assertFalse(xml.contains("errorHandling"), xml);
		assertEquals(ErrorHandling.IGNORE_ERRORS, load(xml).getErrorHandling());
	}

	@Test
	void charactersXmlCannotHold() {
		WCSVTarget delimiter = new WCSVTarget("a", "a.csv", false);
		delimiter.setErrorHandling(ErrorHandling.FAIL_JOB);
		delimiter.setRecordDelimiter("\n");
		delimiter.setFieldDelimiter(";\u0000");
		assertThrows(AldetecRuntimeException.class, () -> save(delimiter));
		WCSVTarget quote = new WCSVTarget("a", "a.csv", false);
		quote.setErrorHandling(ErrorHandling.FAIL_JOB);
		quote.setRecordDelimiter("\n");
		quote.setFieldDelimiter(";");
		quote.setQuoteChar('\uD800');
		assertThrows(AldetecRuntimeException.class, () -> save(quote));
	}

	@Test
	void unknownRootElement() {
		assertThrows(UnmarshalException.class, () -> load("<CsvSource><name>a</name></CsvSource>"));
	}
}
