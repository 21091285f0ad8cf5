// Stand-in for the engine's XLSRegistry: index of an .xls workbook read once through POI's record API
// (sheet names and BOF offsets, shared strings, cell styles with formats and fonts, 1904 windowing, merged ranges per sheet).
package org.aldetec.util.spreadsheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.DateWindow1904Record;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.FormatRecord;
import org.apache.poi.hssf.record.MergeCellsRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactoryInputStream;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.util.CellRangeAddress;

public class XLSRegistry {

	private static final String GENERAL_FORMAT = "General";

	private final List<BoundSheetRecord> sheets = new ArrayList<>();
	private final List<ExtendedFormatRecord> xfs = new ArrayList<>();
	private final Map<Integer, String> formats = new HashMap<>();
	private final List<FontRecord> fonts = new ArrayList<>();
	private SSTRecord sst = new SSTRecord();
	private boolean windowing1904;
	/** merged ranges of each sheet, indexed like {@link #sheets} */
	private final List<List<CellRangeAddress>> mergedRanges = new ArrayList<>();

	/**
	 * Reads the whole workbook stream: the globals substream and every sheet substream.
	 */
	public XLSRegistry(RecordFactoryInputStream records) {
		List<List<CellRangeAddress>> substreamRanges = new ArrayList<>();
		int depth = 0;
		int substream = -1;
		Record record;
		while ((record = records.nextRecord()) != null) {
			if (record instanceof BOFRecord) {
				if (++depth == 1 && ++substream > 0) {
					substreamRanges.add(new ArrayList<>());
				}
			} else if (record instanceof EOFRecord) {
				depth--;
			} else if (substream == 0) {
				readGlobal(record);
			} else if (depth == 1 && record instanceof MergeCellsRecord) {
				MergeCellsRecord merged = (MergeCellsRecord) record;
				for (int i = 0; i < merged.getNumAreas(); i++) {
					substreamRanges.get(substream - 1).add(merged.getAreaAt(i));
				}
			}
		}
		// the k-th sheet substream belongs to the sheet with the k-th smallest BOF position
		Integer[] byPosition = new Integer[sheets.size()];
		for (int i = 0; i < byPosition.length; i++) {
			byPosition[i] = i;
			mergedRanges.add(new ArrayList<>());
		}
		Arrays.sort(byPosition, Comparator.comparingInt(i -> sheets.get(i).getPositionOfBof()));
		for (int k = 0; k < byPosition.length && k < substreamRanges.size(); k++) {
			List<CellRangeAddress> ranges = substreamRanges.get(k);
			ranges.sort(Comparator.comparingInt(CellRangeAddress::getFirstRow).thenComparingInt(CellRangeAddress::getFirstColumn));
			mergedRanges.set(byPosition[k], ranges);
		}
	}

	private void readGlobal(Record record) {
		if (record instanceof BoundSheetRecord) {
			sheets.add((BoundSheetRecord) record);
		} else if (record instanceof ExtendedFormatRecord) {
			xfs.add((ExtendedFormatRecord) record);
		} else if (record instanceof FormatRecord) {
			FormatRecord format = (FormatRecord) record;
			formats.put(format.getIndexCode(), format.getFormatString());
		} else if (record instanceof FontRecord) {
			fonts.add((FontRecord) record);
		} else if (record instanceof SSTRecord) {
			sst = (SSTRecord) record;
		} else if (record instanceof DateWindow1904Record) {
			windowing1904 = ((DateWindow1904Record) record).getWindowing() == 1;
		}
	}

	public int sheetCount() {
		return sheets.size();
	}

	public List<String> getSheetNames() {
		List<String> names = new ArrayList<>(sheets.size());
		for (BoundSheetRecord sheet : sheets) {
			names.add(sheet.getSheetname());
		}
		return names;
	}

	public long getBofPositionAt(int sheet) {
		return sheets.get(sheet).getPositionOfBof();
	}

	/** @return merged ranges of the sheet ordered by first row and first column */
	public Iterator<CellRangeAddress> getMergedCellsIterator(int sheet) {
		return mergedRanges.get(sheet).iterator();
	}

	public SSTRecord getSST() {
		return sst;
	}

	/** @return style of the XF record with the given index; the General style for an unknown index */
	public XLSCellStyle getCellStyle(int xfIndex) {
		if (xfIndex < 0 || xfIndex >= xfs.size()) {
			return new XLSCellStyle((short) xfIndex, (short) 0, GENERAL_FORMAT, (short) 0, getFont(0));
		}
		ExtendedFormatRecord xf = xfs.get(xfIndex);
		short formatIndex = xf.getFormatIndex();
		String format = formats.get((int) formatIndex);
		if (format == null) {
			format = HSSFDataFormat.getBuiltinFormat(formatIndex);
		}
		return new XLSCellStyle((short) xfIndex, formatIndex, format == null ? GENERAL_FORMAT : format,
				xf.getFontIndex(), getFont(xf.getFontIndex()));
	}

	/** BIFF has no font with index 4. */
	private FontRecord getFont(int fontIndex) {
		int position = fontIndex < 4 ? fontIndex : fontIndex - 1;
		return position >= 0 && position < fonts.size() ? fonts.get(position) : null;
	}

	public boolean is1904windowing() {
		return windowing1904;
	}
}
