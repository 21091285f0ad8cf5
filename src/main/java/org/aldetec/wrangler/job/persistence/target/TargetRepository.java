/*
 * Reads and writes target definitions as XML and converts between the persisted JAXB classes
 * (CsvTarget, ExcelTarget, ConnectorTarget) and the job model's WTarget subclasses. load
 * unmarshals a stream into a Target and converts it to the model. save converts a model target
 * back and marshals it through an EscapingIndentingXmlStreamWriter. Each direction picks its
 * branch with instanceof and throws AldetecRuntimeException for any other class. Overloaded
 * convertCommonProperties and convertErrorHandling handle the fields that all target kinds share.
 */
package org.aldetec.wrangler.job.persistence.target;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamException;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.util.JAXBContextProvider;
import org.aldetec.wrangler.job.model.target.WCSVTarget;
import org.aldetec.wrangler.job.model.target.WConnectorTarget;
import org.aldetec.wrangler.job.model.target.WExcelTarget;
import org.aldetec.wrangler.job.model.target.WTarget;
import org.aldetec.wrangler.job.persistence.ConnectorProperties;
import org.aldetec.wrangler.job.persistence.EscapingIndentingXmlStreamWriter;
import org.aldetec.wrangler.job.persistence.Utils;

public class TargetRepository {

    /**
     * The context covers all three root classes, so that a document with any of the three root
     * elements can be unmarshalled.
     */
    private static JAXBContext getJAXBContext() throws JAXBException {
        return JAXBContextProvider.getInstance().getContext(CsvTarget.class, ExcelTarget.class, ConnectorTarget.class);
    }

    /**
     * A new marshaller is created on each call, so no instance is shared between concurrent
     * callers of these static methods.
     */
    private static Marshaller createMarshaller() throws JAXBException {
    	return getJAXBContext().createMarshaller();
    }

    private static Unmarshaller createUnmarshaller() throws JAXBException {
        return getJAXBContext().createUnmarshaller();
    }

    /**
     * The document's root element decides which Target subclass is created, and convertTarget then
     * maps it to the matching model class.
     */
    public static WTarget load(InputStream is) throws JAXBException {
        Target target = (Target) createUnmarshaller().unmarshal(is);
        return convertTarget(target);
    }

    /**
     * The model target is converted first, so an unsupported target class throws before anything
     * is written to os.
     */
    public static void save(WTarget wTarget, OutputStream os) throws JAXBException, XMLStreamException {
        final Target target = convertTarget(wTarget);
        final EscapingIndentingXmlStreamWriter writer = new EscapingIndentingXmlStreamWriter(os);
        createMarshaller().marshal(target, writer);
        
    }

    /**
     * Converts a persisted target into the model. The file branches expect fileProperties and its
     * formatProperties to be present, and the connector branch expects connectorProperties. A
     * document that lacks them makes the getters below throw NullPointerException.
     */
    private static WTarget convertTarget(Target target) {
        if (target instanceof CsvTarget) {
            TargetFileProperties<CsvTarget.CsvProperties> fileProperties = ((CsvTarget) target).getFileProperties();
            WCSVTarget result = new WCSVTarget(target.getName(), fileProperties.getFilePath(), fileProperties.isAppend());
            convertCommonProperties(target, result);

            CsvTarget.CsvProperties csvProperties = fileProperties.getFormatProperties();
            result.setEncoding(csvProperties.getEncoding());
            result.setRecordDelimiter(csvProperties.getRecordDelimiter());
            result.setFieldDelimiter(csvProperties.getFieldDelimiter());
            result.setWriteHeader(csvProperties.getWriteHeader());
            // The save path stores the quote character as a one-character string, or leaves it out
            // when the model has none. Here it is turned back into a character.
            result.setQuoteChar(Utils.stringToChar(csvProperties.getQuoteChar()));

            return result;
        } else if (target instanceof ExcelTarget) {
            TargetFileProperties<ExcelTarget.ExcelProperties> fileProperties = ((ExcelTarget) target).getFileProperties();
            WExcelTarget result = new WExcelTarget(target.getName(), fileProperties.getFilePath(), fileProperties.isAppend());
            convertCommonProperties(target, result);

            ExcelTarget.ExcelProperties excelProperties = fileProperties.getFormatProperties();
            result.setSheetName(excelProperties.getSheetName());
            // An Excel target carries only the sheet name beyond the shared file settings.
            return result;
        } else if (target instanceof ConnectorTarget) {
            ConnectorTarget connTarget = (ConnectorTarget) target;
            WConnectorTarget result = new WConnectorTarget(connTarget.getName());
            convertCommonProperties(target, result);

            ConnectorProperties connProp = connTarget.getConnectorProperties();
            result.setLibraryCode(connProp.getLibraryCode());
            result.setConnectorPath(connProp.getConnectorPath());
            // The connector parameters are set on the model exactly as the persisted properties
            // return them.
            result.setParameters(connProp.getConnectorParameters());

            return result;
        } else {
            throw new AldetecRuntimeException("Unknown data target type " + target.getClass());
        }
    }

    /**
     * The name is not copied here, because the model constructors already received it. The reverse
     * overload does copy it.
     */
    private static void convertCommonProperties(Target target, WTarget wTarget) {
        wTarget.setId(target.getId());
        wTarget.setErrorHandling(convertErrorHandling(target.getErrorHandling()));
    }

    /**
     * A missing error handling maps to IGNORE_ERRORS on load. Because saving keeps a null model
     * value as null, a model target with no error handling reloads as IGNORE_ERRORS.
     */
    private static WTarget.ErrorHandling convertErrorHandling(TargetErrorHandling errorHandling) {
        if (errorHandling == null) {
            return WTarget.ErrorHandling.IGNORE_ERRORS;
        }
        
        switch (errorHandling) {
            case FAIL_JOB:
                return WTarget.ErrorHandling.FAIL_JOB;
            case SKIP_INVALID_RECORD:
                return WTarget.ErrorHandling.SKIP_INVALID_RECORD;
            case IGNORE_ERRORS:
                return WTarget.ErrorHandling.IGNORE_ERRORS;
            // This is unreachable with the three current constants. It throws if a constant is
            // added without a mapping here.
            default:
                throw new AldetecRuntimeException("Unknown error handling type");
        }
    }

    /**
     * Converts a model target into its persisted form. The file branches build the format
     * properties, wrap them in TargetFileProperties with the output path and append flag, and
     * attach them to the new target.
     */
    private static Target convertTarget(WTarget target) {
        if (target instanceof WCSVTarget) {
            WCSVTarget wCsvTarget = (WCSVTarget) target;
            CsvTarget csvTarget = new CsvTarget();
            convertCommonProperties(target, csvTarget);

            CsvTarget.CsvProperties csvProperties = new CsvTarget.CsvProperties();
            csvProperties.setEncoding(wCsvTarget.getEncoding());
            // The stored delimiters are the values returned by Utils.checkInvalidXmlChars, not the
            // raw model values.
            csvProperties.setRecordDelimiter(Utils.checkInvalidXmlChars(wCsvTarget.getRecordDelimiter()));
            csvProperties.setFieldDelimiter(Utils.checkInvalidXmlChars(wCsvTarget.getFieldDelimiter()));
            csvProperties.setWriteHeader(wCsvTarget.isWriteHeader());

            // The quote character is optional. When it is null no quoteChar is set; otherwise it
            // is checked and stored as a one-character string.
            Character quoteChar = wCsvTarget.getQuoteChar();
            if (quoteChar != null) {
                Utils.checkInvalidXmlChar(quoteChar);
                csvProperties.setQuoteChar(quoteChar.toString());
            }

            TargetFileProperties<CsvTarget.CsvProperties> fileProperties = new TargetFileProperties<>();
            fileProperties.setFilePath(wCsvTarget.getRawOutputFilePath());
            // This call also sets the inherited format from csvProperties.getFormat(), so it needs
            // the non-null properties built above.
            fileProperties.setFormatProperties(csvProperties);
            fileProperties.setAppend(wCsvTarget.isAppend());

            csvTarget.setFileProperties(fileProperties);
            return csvTarget;
        } else if (target instanceof WExcelTarget) {
            WExcelTarget wExcelTarget = (WExcelTarget) target;
            ExcelTarget excelTarget = new ExcelTarget();
            convertCommonProperties(target, excelTarget);

            ExcelTarget.ExcelProperties excelProperties = new ExcelTarget.ExcelProperties();
            excelProperties.setSheetName(wExcelTarget.getSheetName());

            TargetFileProperties<ExcelTarget.ExcelProperties> fileProperties = new TargetFileProperties<>();
            fileProperties.setFilePath(wExcelTarget.getRawOutputFilePath());
            // In this branch setFormatProperties records the format as EXCEL.
            fileProperties.setFormatProperties(excelProperties);
            fileProperties.setAppend(wExcelTarget.isAppend());

            excelTarget.setFileProperties(fileProperties);
            return excelTarget;
        } else if (target instanceof WConnectorTarget) {
            WConnectorTarget wConnTarget = (WConnectorTarget) target;
            ConnectorTarget connTarget = new ConnectorTarget();
            convertCommonProperties(target, connTarget);

            ConnectorProperties connProp = new ConnectorProperties();
            connProp.setLibraryCode(wConnTarget.getLibraryCode());
            connProp.setConnectorPath(wConnTarget.getConnectorPath());
            // The model's parameters are stored as they are, with no character check, unlike the
            // CSV delimiters.
            connProp.setConnectorParameters(wConnTarget.getParameters());
            connTarget.setConnectorProperties(connProp);

            return connTarget;
        } else {
            throw new AldetecRuntimeException("Unknown data target type " + target.getClass());
        }
    }

    /**
     * The name is copied here as well, because the persisted target constructors take no name
     * argument.
     */
    private static void convertCommonProperties(WTarget wTarget, Target target) {
        target.setName(wTarget.getName());
        target.setId(wTarget.getId());
        target.setErrorHandling(convertErrorHandling(wTarget.getErrorHandling()));
    }

    /**
     * A null value stays null, so no error handling is written. On load, that absence becomes
     * IGNORE_ERRORS.
     */
    private static TargetErrorHandling convertErrorHandling(WTarget.ErrorHandling errorHandling) {
        if (errorHandling == null) {
            return null;
        }
        switch (errorHandling) {
            case FAIL_JOB:
                return TargetErrorHandling.FAIL_JOB;
            case SKIP_INVALID_RECORD:
                return TargetErrorHandling.SKIP_INVALID_RECORD;
            case IGNORE_ERRORS:
                return TargetErrorHandling.IGNORE_ERRORS;
            default:
                throw new AldetecRuntimeException("Unknown error handling type");
        }
    }
}
