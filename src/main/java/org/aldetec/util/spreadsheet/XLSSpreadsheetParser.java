/*
 * Reads the cells of an .xls workbook row by row from the BIFF records in its "Workbook" stream,
 * keeping a separate record reader and read position for each sheet. setInput opens the POIFS
 * container, and setup checks whether the workbook is encrypted, builds an XLSRegistry from one
 * pass over the records and allocates per-sheet arrays indexed by sheet number. setSheet opens a
 * sheet's reader the first time it is chosen, positioned at that sheet's BOF, and makes it
 * current. parseNextRow then returns rows with consecutive indices, making empty rows for gaps,
 * while parseCells reads one row of cell records and holds back the first record of the next row.
 * Each cell gets its type, raw and formatted value, style, font, coordinates and the extent of any
 * merged range it starts, and gaps inside a row become blank cells.
 */
package org.aldetec.util.spreadsheet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.CellRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.FilePassRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.MulBlankRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactory;
import org.apache.poi.hssf.record.RecordFactoryInputStream;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Parser class for .xls file format
 * 
 */
public class XLSSpreadsheetParser implements SpreadsheetParser{
    
    /**
     * Container holding the "Workbook" stream; each sheet opens its own document stream from it.
     */
    private POIFSFileSystem npoifs;
    
    /**
     * Per-sheet record readers, null until the sheet is first chosen; setSheet treats a null entry
     * as a sign that init has not run for that sheet.
     */
    private RecordFactoryInputStream[] recordFactory;

    /**
     * Raw per-sheet streams under the record readers, closed in close() for the sheets that were
     * opened.
     */
    private InputStream[] xlsStream;
    
    /**
     * Built in setup from a full pass over the records; supplies the sheet count, sheet names, BOF
     * offsets, cell styles, the shared string table, the 1904 date flag and the merged ranges.
     */
    private XLSRegistry xlsRegistry;
    
    private CellValueFormatter formatter;
    
    /** Holds whether end of sheet was reached for each sheet*/
    private boolean[] eofRead;
    
    /** Holds last row of records for each sheet*/
    private int[] lastRowNums;
    
    /** Index of recently processed sheet*/
    private int currentSheet = -1;
    
    /** Buffer for row */
    private Row[] rowBuffer = null;
    
    /** Record buffer */
    private Record[] recordBuffer = null;
    
    /** Merged cell range iterators for each sheet in input file*/
    private List<Iterator<CellRangeAddress>> mergedIterators;
    
    /** Merged cell range iterator*/
    private Iterator<CellRangeAddress> mergedIter;
    
    /** Buffer for merged record address, for each sheet in input file */
    private CellRangeAddress[] mergedRangeBuffer = null;
    
    /**
     * Given to POI as the current decryption password before each stream is read; may be null for
     * plain files.
     */
    private String password;

    /**
     * Inits newly added sheet for all the structures.
     * @param sheetIndex index of sheet to be initialized
     * @throws IOException
     */
    private void init(int sheetIndex) throws IOException{
    	
    	// Set before the reader is created so that an encrypted workbook can be decrypted while
    	// its records are read.
    	Biff8EncryptionKey.setCurrentUserPassword(password);
        // The merged-range iterator is created only on the first init of a sheet, and its first
        // range is loaded into mergedRangeBuffer, which isMergeBeginning then uses up one range at
        // a time.
        if (mergedIterators.get(sheetIndex) == null) {
            mergedIter = xlsRegistry.getMergedCellsIterator(sheetIndex);
            mergedIterators.set(sheetIndex,mergedIter);
            mergedRangeBuffer[sheetIndex] = (mergedIter.hasNext() ? mergedIter.next() : null);
        } else {
            mergedIter = mergedIterators.get(sheetIndex);
        }
        // Every sheet reads from its own stream, starting at the beginning of the workbook, so
        // several sheets can be read in turn without sharing a position.
        xlsStream[sheetIndex] = npoifs.getRoot().createDocumentInputStream("Workbook");
        
        if(!isEncrypted) {
        	// In a plain file the stream jumps straight to the BOF offset the registry recorded
        	// for this sheet; skip can return fewer bytes than requested, which is why the count
        	// is checked.
        	long count = xlsRegistry.getBofPositionAt(sheetIndex);
	        long skipped = xlsStream[sheetIndex].skip(count);
	        if (skipped != count) {
	        	//if there is a problem with skipping, there is high chance that all the following bytes are now incorrectly shifted
	        	throw new IOException("Incorrect number of skipped bytes: requested " + count + ", skipped " + skipped);
	        }
        }
        recordFactory[sheetIndex] = new RecordFactoryInputStream(xlsStream[sheetIndex], true);
        if(isEncrypted) {
        	try {
        		//encrypted stream can't be skipped, so worksheet BOFs are read up to the wanted sheet
		        int i = sheetIndex + 1;
		        // Counts worksheet BOFs only, so workbook and other BOF types are passed over; for
		        // sheetIndex 2, i starts at 3 and the loop stops right after the third worksheet
		        // BOF, the one that opens sheet 2.
		        while(i > 0) {
		            Record record = recordFactory[sheetIndex].nextRecord();
		            if (record.getSid() == BOFRecord.sid) {
		                BOFRecord bof = (BOFRecord)record;
		                if (bof.getType() == BOFRecord.TYPE_WORKSHEET) {
		                	--i;
		                }
		            }
		        }
        	} catch (Exception e) {
        		// Any exception thrown while walking the records is reported as an IOException,
        		// with the original exception kept as the cause.
        		throw new IOException("File too big or password incorrect", e);
        	}
        }
    }
    
    /**
     * Set by setup and read by init to choose between skipping bytes and walking records to reach
     * a sheet.
     */
    private boolean isEncrypted = false;
    
    
    /**
     * Reads only the first two records: the workbook BOF is consumed whole, and the second record
     * is decoded to see whether it is a FilePass record, which marks the workbook as encrypted.
     * The given stream is closed before returning, and an empty stream gives false.
     */
    private boolean isEncrypted(InputStream is) throws IOException {
    	boolean isEncrypted = false;
    	RecordInputStream ris = new RecordInputStream(is);
        if (ris.hasNextRecord()) {
            ris.nextRecord();    
            ris.readRemainder();
            //workbook BOF
        }
        if (ris.hasNextRecord()) {
            ris.nextRecord();
            //first sheet BOF or filepass
            Record record = RecordFactory.createSingleRecord(ris);
            if (record.getSid() == FilePassRecord.sid) {
            	isEncrypted = true;
            }
        } 
        is.close();
        return isEncrypted;
    }
    
    /**
     * Initializes all the structures for all the sheets in stream.
     * Called from setInput methods.
     * 
     * @throws IOException
     */
    private void setup() throws IOException{
    	// Set before the registry's pass over the records so that an encrypted workbook can be
    	// read there too.
    	Biff8EncryptionKey.setCurrentUserPassword(password);
    	// Uses a stream of its own because isEncrypted closes the stream it is given.
    	isEncrypted = isEncrypted(npoifs.getRoot().createDocumentInputStream("Workbook"));
    	
    	// A third fresh stream feeds the registry and is closed whether or not building the
    	// registry succeeds; an EncryptedDocumentException is turned into an IOException that
    	// keeps only its message.
    	InputStream dis = npoifs.getRoot().createDocumentInputStream("Workbook");
    	try {
    		xlsRegistry = new XLSRegistry(new RecordFactoryInputStream(dis, true));
    	} catch (EncryptedDocumentException e) {
    		throw new IOException(e.getMessage());
    	} finally {
            dis.close();
    	}
    	formatter = new CellValueFormatter();
    	
        /*number of sheets in input file (both empty and nonempty)*/
        int numOfSheets = xlsRegistry.sheetCount();
        // Filled with nulls so that init can test and set entries by sheet index.
        mergedIterators = new ArrayList<Iterator<CellRangeAddress>>(numOfSheets);
        for (int i = 0; i < numOfSheets; i++) {
            mergedIterators.add(i,null);
        }
        mergedRangeBuffer = new CellRangeAddress[numOfSheets];
        eofRead = new boolean[numOfSheets];
        lastRowNums = new int[numOfSheets];
        rowBuffer = new Row[numOfSheets];
        recordBuffer = new Record[numOfSheets];
        recordFactory = new RecordFactoryInputStream[numOfSheets];
        xlsStream = new InputStream[numOfSheets];
        // lastRowNums starts at -1 so that the first parseNextRow call on a sheet returns row 0.
        for(int sheet = 0; sheet < eofRead.length; sheet++){
            eofRead[sheet] = false;
            lastRowNums[sheet] = -1;
            rowBuffer[sheet] = null;
            recordBuffer[sheet] = null;
            recordFactory[sheet] = null;
            xlsStream[sheet] = null;
        }
        
    }
    
    /**
     * Opens the file as a POIFS container and prepares the per-sheet state; the container is
     * closed again if setup fails. One of the two setInput methods must be called before any other
     * method.
     */
    public void setInput(String fileURL, String password) throws IOException {
    	this.password = password;
        npoifs = new POIFSFileSystem(new File(fileURL));
        try {
            setup();
        } catch (IOException | RuntimeException e) {
            npoifs.close();
            throw e;
        }
    }
    
    /**
     * Same as the file variant, but reads the container from the given stream.
     */
    public void setInput(InputStream inputStream, String password) throws IOException {
    	this.password = password;
        npoifs = new POIFSFileSystem(inputStream);
        setup();
    }
    

    /*
     * (non-Javadoc)
     * @see org.aldetec.util.spreadsheet.SpreadsheetParser#getSheet()
     */
    @Override
    public int getSheet(){
        // -1 until setSheet has chosen a sheet.
        return currentSheet;
    }
    
    /*
     * (non-Javadoc)
     * @see org.aldetec.util.spreadsheet.SpreadsheetParser#getSheetNames()
     */
    @Override
    public List<String> getSheetNames() throws IOException {
        return xlsRegistry.getSheetNames();
    }
    
    /*
     * (non-Javadoc)
     * @see org.aldetec.util.spreadsheet.SpreadsheetParser#setSheet(int)
     */
    @Override
    public boolean setSheet(int sheetIndex) throws IOException {

        boolean sheetFound = false;
        // An index at or above the sheet count returns false and leaves the current sheet
        // unchanged.
        if (sheetIndex < xlsRegistry.sheetCount()) {
            sheetFound = true;

            // init runs only on the first selection of a sheet; choosing it again resumes where
            // its reader stopped, because position, buffers and row counters are all kept per
            // sheet.
            if (recordFactory[sheetIndex] == null) {
                init(sheetIndex);
            }
            // Switches mergedIter so that isMergeBeginning moves through this sheet's ranges.
            mergedIter = mergedIterators.get(sheetIndex);
            currentSheet = sheetIndex;
        }
        return sheetFound;
    }

    /*
     * (non-Javadoc)
     * @see org.aldetec.util.spreadsheet.SpreadsheetParser#parseNextRow()
     */
    @Override
    public Row parseNextRow(){
    	// setSheet must have chosen a sheet first. Returns null once the end of the sheet has been
    	// read and no row is still held in the buffer.
    	if (eofRead[currentSheet] && rowBuffer[currentSheet] == null){
    		return null;
    	}
    	// lastRowNums becomes the index of the row returned by this call. Example: if the first
    	// cell records are in row 3, call 1 gets row 3 from parseCells, holds it and returns empty
    	// row 0; calls 2 and 3 return empty rows 1 and 2; call 4 returns the held row 3.
    	lastRowNums[currentSheet]++;
    	if(rowBuffer[currentSheet] != null){
    		if (lastRowNums[currentSheet] == rowBuffer[currentSheet].getIndex()){
    			//row was preloaded when previous empty rows were returned
    			Row r = rowBuffer[currentSheet];
    			rowBuffer[currentSheet] = null;
    			return r;
    		}
    		else{
    			//next row should be empty
        		Row emptyRow = new Row();
        		emptyRow.setIndex(lastRowNums[currentSheet]);
        		return emptyRow;
    		}
    		
    	}
    	// parseCells returns null when the sheet ends before another cell record, and that null is
    	// passed on to the caller.
    	Row row = parseCells();
    	if(row != null && row.getIndex() > lastRowNums[currentSheet]){
    		//rows before the parsed one are empty
    		rowBuffer[currentSheet] = row;
    		Row emptyRow = new Row();
    		emptyRow.setIndex(lastRowNums[currentSheet]);
    		return emptyRow;
    	}
    	return row;
    } // method parseNextRow()
    
    

    @Override
    public void close() throws IOException {
    	// Clears the password POI uses for decryption before closing the streams of the opened
    	// sheets and then the container.
    	Biff8EncryptionKey.setCurrentUserPassword(null);
        for (InputStream dis : xlsStream) {
        	if (dis != null) {
        		dis.close();
        	}
        }
    	npoifs.close();
    }
    

    /**
     * Asks first if this cell is part of some merged block
     * is this block's first cell or not.
     * If it is first cell of merged block, then info what is the number
     * of empty cells in merged block is returned.
     * @param row current row number
     * @param column current column number
     * @return offset of the merged block's end, or null if the cell doesn't begin a merged block
     */
    private CellCoordinates isMergeBeginning(int row, int column){
    	// Only the single buffered range of the sheet is compared, so a range is found only when
    	// the cell at its top-left corner is reached. Example: a range spanning rows 1 to 3 and
    	// columns 1 to 3, met at cell (1,1), gives the offset (2,2) and loads the next range.
    	if(mergedRangeBuffer[currentSheet] != null
    			&& row == mergedRangeBuffer[currentSheet].getFirstRow()
    			&& column == mergedRangeBuffer[currentSheet].getFirstColumn()){
    		CellCoordinates mergeEnd = new CellCoordinates(mergedRangeBuffer[currentSheet].getLastRow() - row,
    				mergedRangeBuffer[currentSheet].getLastColumn() - column);
    		mergedRangeBuffer[currentSheet] = (mergedIter.hasNext() ? mergedIter.next() : null);
    		return mergeEnd;
    	}
    	return null;

    }
    
    /** Returns formatted value of cell according to given style. */
    private String formatNumeric(double cellValue, XLSCellStyle style) {
        // Passes the style's format index and pattern, plus the workbook's 1904 date flag, so that
        // date serial numbers are shown as the right dates.
        return formatter.formatRawCellContents(cellValue, style.getDataFormat(), style.getDataFormatString(), null, xlsRegistry.is1904windowing());
    }
    
    /**
     * Parses cells from one row in XLS file.
     * Records standing for XLS cell types (e.g. NumberRecord for numbers) 
     * are parsed into row.
     * 
     * @return row with cells
     */
    private Row parseCells(){
        int rowNumber = -1;
        int colIdx = 0;
        // Starts from the record held back by the previous call, which is the first record of this
        // row, and clears that buffer.
        Record record = recordBuffer[currentSheet];
        recordBuffer[currentSheet] = null;
        Cell cell = null;
        double cellValue = 0;
        String value = null;
        Row row = new Row();
        SSTRecord sst = xlsRegistry.getSST();
        XLSCellStyle style = null;
        
        //wait till a cell record or LabelRecord is found
        //(record of the first cell in sheet)
        while(true){
        	// Records that are not cells (row, dimension and so on) are skipped until the first
        	// cell of a row. LabelRecord is matched by sid because the CellRecord test does not
        	// catch it.
        	if(record instanceof CellRecord){
	            rowNumber = ((CellRecord)record).getRow();
	            row.setIndex(rowNumber);
	            break;
        	}
            else if(record!= null && record.getSid() == LabelRecord.sid){
            	rowNumber = ((LabelRecord)record).getRow();
	            row.setIndex(rowNumber);
	            break;
            }
            record = recordFactory[currentSheet].nextRecord();
            // If the sheet ends before any cell record, it is marked as finished and null is
            // returned.
            if(record.getSid() == EOFRecord.sid){
                eofRead[currentSheet] = true;
                return null;
            }
        	
        }
        boolean endRow = false;
        String formattedValue = null;
        
        // Each cell record of the same row is added to the row; the first record with a higher row
        // number ends the row and is held back for the next call. Records of any other type fall
        // through the switch and are skipped.
        while(!endRow && !eofRead[currentSheet]) {
            cell = new Cell();
            value = null;
        	switch(record.getSid()){

	        	case EOFRecord.sid:{
	                eofRead[currentSheet] = true;
	                break;
        		}
        		
            	case NumberRecord.sid:{
            		NumberRecord numberRec = (NumberRecord) record;
            		if(numberRec.getRow() > rowNumber){
            		    //if row is over, last record is buffered 
            		    //and processing of row ends
            			endRow = true;
            	        recordBuffer[currentSheet] = record;
                		break;
                    }
                    // Fills skipped columns with blanks first. Example: colIdx is 0 and the number
                    // is in column 3, so blank cells 0, 1 and 2 are added and colIdx becomes 3,
                    // which keeps coordinates equal to real columns.
                    colIdx+=checkFillEmptyRecords(rowNumber, colIdx, numberRec.getColumn(), row);
                    cell.setCellType(CellType.NUMERIC);
                    cellValue = numberRec.getValue();
                    cell.setValue(String.valueOf(cellValue));
                    style = xlsRegistry.getCellStyle(numberRec.getXFIndex());
                    cell.setStyle(style);
                    cell.setFont(style.getFont());
                    cell.setFormattedValue(formatNumeric(cellValue, style));
                    row.add(cell);
                    cell.setCoordinates(new CellCoordinates(rowNumber, colIdx));
                    cell.setMergeOffset(isMergeBeginning(rowNumber, colIdx));
                    colIdx++;
            		break;
            	}

            	case LabelSSTRecord.sid:{
                   	LabelSSTRecord labelRec = (LabelSSTRecord)record;
            		if(labelRec.getRow() > rowNumber){
            			endRow = true;
            	        recordBuffer[currentSheet] = record;
            			break;
            		}
                    colIdx+=checkFillEmptyRecords(rowNumber, colIdx, labelRec.getColumn(), row);
                    
                    //value directly from string table in sst
                    value = sst.getString(labelRec.getSSTIndex()).getString();
                    //TODO: 100 replace with "max as possible"
                    if (value != null && value.length() >= 100){
                    	// Text of 100 characters or more is cut to its first 99 characters plus
                    	// "..."; a 150-character string becomes 102 characters long.
                    	value = value.substring(0, 99) + "...";
                    }
                    cell.setCellType(CellType.STRING);
            		cell.setValue(value);
            		cell.setFormattedValue(value);
            		style = xlsRegistry.getCellStyle(labelRec.getXFIndex());
            		cell.setStyle(style);
            		cell.setFont(style.getFont());
                    row.add(cell);
                    cell.setCoordinates(new CellCoordinates(rowNumber, colIdx));
                    cell.setMergeOffset(isMergeBeginning(rowNumber, colIdx));
                    colIdx++;
            		break;
            	}

            	case LabelRecord.sid:{
	                LabelRecord label = (LabelRecord)record;
            		if(label.getRow() > rowNumber){
            			endRow = true;
            	        recordBuffer[currentSheet] = record;
            			break;
            		}
                    colIdx+=checkFillEmptyRecords(rowNumber, colIdx, label.getColumn(), row);
                    
                    value = label.getValue();
                    if (value != null && value.length() >= 100){
                    	value = value.substring(0, 99) + "...";
                    }
                    cell.setCellType(CellType.STRING);
            		cell.setValue(value);
            		cell.setFormattedValue(value);
            		style = xlsRegistry.getCellStyle(label.getXFIndex());
            		cell.setStyle(style);
            		cell.setFont(style.getFont());
                    cell.setCoordinates(new CellCoordinates(rowNumber, colIdx));
                    cell.setMergeOffset(isMergeBeginning(rowNumber, colIdx));
                    colIdx++;
                    row.add(cell);
            		break;
	        	}
	
	            case FormulaRecord.sid:{

	                FormulaRecord formulaRec = (FormulaRecord)record;
	            	if(formulaRec.getRow() > rowNumber){
	            		endRow = true;
	                    recordBuffer[currentSheet] = record;
	            		break;
	            	}
                    colIdx+=checkFillEmptyRecords(rowNumber, colIdx, formulaRec.getColumn(), row);
                    cell.setCellType(CellType.FORMULA);

	            	style = xlsRegistry.getCellStyle(formulaRec.getXFIndex());
	                cell.setStyle(style);
	                cell.setFont(style.getFont());

	            	// The value comes from the cached result of the formula, and its type decides
	            	// how that value is read and formatted; the formula text itself is not stored.
	            	CellType frecType = formulaRec.getCachedResultTypeEnum();
	            	
	            	switch(frecType){

	            		case NUMERIC:{	    		
	            			cell.setFormulaResultType(CellType.NUMERIC);
	            			cellValue = formulaRec.getValue();
	        		        value = String.valueOf(cellValue);
	            			formattedValue = formatNumeric(cellValue, style);
	            			break;
	            		}
	            		
	            		case STRING:{
	    	    			cell.setFormulaResultType(CellType.STRING);
	                        //StringRecord is sequentialy after FormulaRecord
	                        StringRecord stringRecord = formulaRec.hasCachedResultString() ? (StringRecord)recordFactory[currentSheet].nextRecord() : null;
	    					// A string result with no cached string is given as an empty value.
	    					value = formattedValue = stringRecord != null ? stringRecord.getString() : "";
	    					break;
	    				}
	    				
	    				case BOOLEAN:{
	    	    			cell.setFormulaResultType(CellType.BOOLEAN);
	    	    			value = formattedValue = String.valueOf(formulaRec.getCachedBooleanValue());
	    	    			break;
	    				}
	    				
	    				case ERROR:{
	    	    			cell.setFormulaResultType(CellType.ERROR);
	    	    			// The cached error code is stored as its decimal number, not as an
	    	    			// error name.
	    	    			value = formattedValue = String.valueOf(formulaRec.getCachedErrorValue());
	    					break;
	    				}
	    				
	    				case BLANK:{
	    	    			cell.setFormulaResultType(CellType.BLANK);
	    					formattedValue = "";
	    					value = "";
	    					break;
	    				}
	    				
	    			}
	            	cell.setValue(value);
	           		cell.setFormattedValue(formattedValue);
                    row.add(cell);
                    cell.setCoordinates(new CellCoordinates(rowNumber, colIdx));
                    cell.setMergeOffset(isMergeBeginning(rowNumber, colIdx));
                    colIdx++;
            		break;
	            }

            	case BoolErrRecord.sid:{
	                BoolErrRecord boolErrRec = (BoolErrRecord)record;
            		if(boolErrRec.getRow() > rowNumber){
            			endRow = true;
            	        recordBuffer[currentSheet] = record;
            			break;
            		}
                    colIdx+=checkFillEmptyRecords(rowNumber, colIdx, boolErrRec.getColumn(), row);
                    
            		if (boolErrRec.isBoolean()){
                        cell.setCellType(CellType.BOOLEAN);
                		value = String.valueOf(boolErrRec.getBooleanValue());
            		}
            		else{
                        cell.setCellType(CellType.ERROR);
                		value = String.valueOf(boolErrRec.getErrorValue());
            		}
            		cell.setValue(value);
            		cell.setFormattedValue(value);
            		style = xlsRegistry.getCellStyle(boolErrRec.getXFIndex());
            		cell.setStyle(style);
            		cell.setFont(style.getFont());
                    row.add(cell);
                    cell.setCoordinates(new CellCoordinates(rowNumber, colIdx));
                    cell.setMergeOffset(isMergeBeginning(rowNumber, colIdx));
                    colIdx++;
            		break;
            		
            	}
            	
            	case BlankRecord.sid:{
	                BlankRecord blank = (BlankRecord)record;
            		if(blank.getRow() > rowNumber){
            			endRow = true;
            	        recordBuffer[currentSheet] = record;
            			break;
            		}
                    colIdx+=checkFillEmptyRecords(rowNumber, colIdx, blank.getColumn(), row);
                    // A blank cell gets only a type, a style and coordinates; no value and no font
                    // are set.
                    cell.setCellType(CellType.BLANK);
            		style = xlsRegistry.getCellStyle(blank.getXFIndex());
                    cell.setStyle(style);
                    row.add(cell);
                    cell.setCoordinates(new CellCoordinates(rowNumber, colIdx));
                    cell.setMergeOffset(isMergeBeginning(rowNumber, colIdx));
                    colIdx++;
            		break;
            		
            	}
            	
            	case MulBlankRecord.sid:{
	                MulBlankRecord mulBlank = (MulBlankRecord)record;
           		
            		if(mulBlank.getRow() > rowNumber){
            			endRow = true;
            	        recordBuffer[currentSheet] = record;
            			break;
            		}

                    colIdx+=checkFillEmptyRecords(rowNumber, colIdx, mulBlank.getFirstColumn(), row);

                	// One record covers getNumColumns blank cells in a row starting at its first
                	// column, each with its own style index. A new Cell is made on every pass so
                	// that each added cell is a separate object.
                	for(int i = 0; i < mulBlank.getNumColumns(); i++){
                        cell.setCellType(CellType.BLANK);
                		style = xlsRegistry.getCellStyle(mulBlank.getXFAt(i));
                        cell.setStyle(style);
                        row.add(cell);
                        cell.setCoordinates(new CellCoordinates(rowNumber, colIdx));
                        cell.setMergeOffset(isMergeBeginning(rowNumber, colIdx));
                        colIdx++;
                        //new cell is needed for configuration
                        cell = new Cell();
                	}
            		break;
            	}
        	}
            // When the row has ended, no further record is read; the held record begins the next
            // call.
            if(!endRow){
                record = recordFactory[currentSheet].nextRecord();
            }
        } // while
    
    
    	// A row that ends because the sheet ends is still returned with the cells read so far;
    	// later calls then return null.
    	return row;
    }

    /**
     * Adds blank cells for columns colExpected up to colNext minus 1 and returns how many were
     * added. Example: colExpected 2 and colNext 5 add cells 2, 3 and 4 and return 3; if colNext is
     * not greater than colExpected, nothing is added and 0 is returned.
     */
    private int checkFillEmptyRecords(int rowNumber, int colExpected, int colNext, Row row){
    	int colDiff, emptyCells = 0;
    	colDiff = colNext - colExpected;
		while(colDiff-- > 0){
        	Cell cell = new Cell();
        	cell.setCellType(CellType.BLANK);
            cell.setCoordinates(new CellCoordinates(rowNumber, colExpected++));
            row.add(cell);
            emptyCells++;
		}
		return emptyCells;
    }

	@Override
	public String getCurrentSheetName() {
		// Null until setSheet has chosen a sheet.
		return (currentSheet > -1) ? xlsRegistry.getSheetNames().get(currentSheet) : null;
	}

}
