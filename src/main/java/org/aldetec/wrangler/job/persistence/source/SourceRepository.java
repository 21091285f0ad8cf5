/*
 * Reads and writes single data source definitions as XML, translating between the JAXB persistence
 * classes and model classes such as WSource. load unmarshals a stream into a CsvSource,
 * ExcelSource or ConnectorSource and converts it to its model counterpart. save runs the opposite
 * conversion and marshals through an EscapingIndentingXmlStreamWriter. Both directions rely on the
 * two overloaded convertSource methods, which copy fields type by type and finish with the shared
 * id, plus the name when saving. Each call creates a new marshaller or unmarshaller from the
 * context built for the three persisted source classes.
 */
package org.aldetec.wrangler.job.persistence.source;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamException;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.util.JAXBContextProvider;
import org.aldetec.wrangler.job.model.source.WCSVSource;
import org.aldetec.wrangler.job.model.source.WConnectorSource;
import org.aldetec.wrangler.job.model.source.WExcelSource;
import org.aldetec.wrangler.job.model.source.WFileSource;
import org.aldetec.wrangler.job.model.source.WSource;
import org.aldetec.wrangler.job.persistence.ConnectorProperties;
import org.aldetec.wrangler.job.persistence.EscapingIndentingXmlStreamWriter;
import org.aldetec.wrangler.job.persistence.FileFormatProperties;
import org.aldetec.wrangler.job.persistence.Utils;

public class SourceRepository {
	
	/**
	 * Every persisted source class that load or save handles has to be listed in this context for
	 * JAXB to bind it.
	 */
	private static JAXBContext getJAXBContext() throws JAXBException {
        return JAXBContextProvider.getInstance().getContext(CsvSource.class,ExcelSource.class,ConnectorSource.class);
	}
	
	private static Marshaller createMarshaller() throws JAXBException {
		return getJAXBContext().createMarshaller();
	}
	
	private static Unmarshaller createUnmarshaller() throws JAXBException {
		return getJAXBContext().createUnmarshaller();
	}
	
	/**
	 * Casts the unmarshalled root to Source, so the stream must hold one of the three source
	 * elements registered in the context.
	 */
	public static WSource load(InputStream is) throws JAXBException {
		Source source = (Source)createUnmarshaller().unmarshal(is);
		return convertSource(source);
	}

	public static void save(WSource wSource, OutputStream os) throws JAXBException, XMLStreamException {
		Source source = convertSource(wSource);
		// Conversion happens before the writer is created, so an unknown model type throws before
		// anything reaches os.
		EscapingIndentingXmlStreamWriter writer = new EscapingIndentingXmlStreamWriter(os);
		createMarshaller().marshal(source, writer);
	}
	
	/**
	 * Dispatches on the concrete persisted type. The file branches dereference fileProperties and
	 * its format properties without checks, and the connector branch does the same with
	 * connectorProperties, so these must be present in the XML. Any other Source subclass throws
	 * AldetecRuntimeException.
	 */
	private static WSource convertSource(Source source) {
		WSource wSource = null;
		if (source instanceof CsvSource) {
			SourceFileProperties<CsvSource.CsvProperties> fileProperties = ((CsvSource) source).getFileProperties();
			WCSVSource wCsvSource = new WCSVSource(source.getName(), fileProperties.getFilePath());
			wSource = wCsvSource;
			CsvSource.CsvProperties csvProperties = fileProperties.getFormatProperties();
			wCsvSource.setEncoding(csvProperties.getEncoding());
			// Delimiter and quote are kept as strings in the XML and turned back into characters
			// by Utils.stringToChar.
			wCsvSource.setFieldDelimiter(Utils.stringToChar(csvProperties.getFieldDelimiter()));
			wCsvSource.setQuoteChar(Utils.stringToChar(csvProperties.getQuoteChar()));
			wCsvSource.setSkipSourceRows(csvProperties.getSkipSourceRows());
		} else if (source instanceof ExcelSource) {
			SourceFileProperties<ExcelSource.ExcelProperties> fileProperties = ((ExcelSource) source).getFileProperties();
			WExcelSource wExcelSource = new WExcelSource(source.getName(), fileProperties.getFilePath());
			wSource = wExcelSource;
			ExcelSource.ExcelProperties excelProperties = fileProperties.getFormatProperties();
			wExcelSource.setSheet(excelProperties.getSheet());
			wExcelSource.setFirstCell(excelProperties.getFirstCell());
			wExcelSource.setHeaderPresent(excelProperties.isHeaderPresent());
		}else if(source instanceof ConnectorSource) {
			WConnectorSource wConnSource = new WConnectorSource(source.getName());
			wSource = wConnSource;
	        ConnectorProperties connProp = ((ConnectorSource)source).getConnectorProperties();
	        wConnSource.setLibraryCode(connProp.getLibraryCode());
	        wConnSource.setConnectorPath(connProp.getConnectorPath());
	        wConnSource.setParameters(connProp.getConnectorParameters());
		} else {
			throw new AldetecRuntimeException("Unknown data source type " + source.getClass());
		}
		// The id is set after the if-chain so every branch gets it; the name was already passed to
		// each model constructor.
		wSource.setId(source.getId());
		return wSource;
	}

	/**
	 * Reverse of the method above: it builds a new persisted object per model type, then sets name
	 * and id after the branch so every persisted source carries both. An unrecognised model type
	 * throws AldetecRuntimeException.
	 */
	private static Source convertSource(WSource wSource) {
		Source source = null;
		if (wSource instanceof WCSVSource) {
			WCSVSource wCsvSource = (WCSVSource) wSource;
			CsvSource csvSource = new CsvSource();
			source = csvSource;
			CsvSource.CsvProperties csvProperties = new CsvSource.CsvProperties();
			csvProperties.setEncoding(wCsvSource.getEncoding());
			Character fieldDelimiter = wCsvSource.getFieldDelimiter();
			// A null delimiter or quote leaves the XML property unset. A present character is
			// first passed to Utils.checkInvalidXmlChar, then stored as a one-character string, so
			// ';' is written as ";".
			if (fieldDelimiter != null) {
				Utils.checkInvalidXmlChar(fieldDelimiter);
				csvProperties.setFieldDelimiter(fieldDelimiter.toString());
			}
			Character quoteChar = wCsvSource.getQuoteChar();
			if (quoteChar != null) {
				Utils.checkInvalidXmlChar(quoteChar);
				csvProperties.setQuoteChar(quoteChar.toString());
			}
			csvProperties.setSkipSourceRows(wCsvSource.getSkipSourceRows());
			csvSource.setFileProperties(createFileProperties(wCsvSource, csvProperties));
		} else if (wSource instanceof WExcelSource) {
			WExcelSource wExcelSource = (WExcelSource) wSource;
			ExcelSource excelSource = new ExcelSource();
			source = excelSource;
			ExcelSource.ExcelProperties excelProperties = new ExcelSource.ExcelProperties();
			excelProperties.setSheet(wExcelSource.getSheet());
			excelProperties.setFirstCell(wExcelSource.getFirstCell());
			excelProperties.setHeaderPresent(wExcelSource.isHeaderPresent());
			excelSource.setFileProperties(createFileProperties(wExcelSource, excelProperties));
		}else if(wSource instanceof WConnectorSource) {
			WConnectorSource wConnSource = (WConnectorSource)wSource;
			ConnectorSource connSource = new ConnectorSource();
			source = connSource;
			ConnectorProperties connProp = new ConnectorProperties();
			connProp.setLibraryCode(wConnSource.getLibraryCode());
			connProp.setConnectorPath(wConnSource.getConnectorPath());
			connProp.setConnectorParameters(wConnSource.getParameters());
			connSource.setConnectorProperties(connProp);
		}else {
			throw new AldetecRuntimeException("Unknown data source type " + wSource.getClass());
		}
		source.setName(wSource.getName());
		source.setId(wSource.getId());
		return source;
	}
	
	/**
	 * Uses the model's getRawFilePath as the stored path. Setting the format properties through
	 * setFormatProperties also fills the wrapper's format field from them.
	 */
	private static <T extends FileFormatProperties> SourceFileProperties<T> createFileProperties(WFileSource wFileSource, T fileFormatProperties){
		SourceFileProperties<T> fileProperties = new SourceFileProperties<>();
		fileProperties.setFilePath(wFileSource.getRawFilePath());
		fileProperties.setFormatProperties(fileFormatProperties);
		return fileProperties;
	}	
}
