/*
 * Wraps one Apache POI workbook and its current sheet, the state every instance method reads. The
 * path and stream constructors load the first sheet; on any load failure they fall back to a new
 * empty XSSF workbook with one sheet. The no-argument constructor leaves both fields null until
 * initWorkbook or newWorkbook runs. Rows are read into maps keyed by caller-chosen names and cells
 * are rendered as text. Rows and merged regions can be shifted, cloned or removed before the
 * workbook is written out.
 */
package cn.ps1.aolai.utils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class XlsxUtil {
	private static Logger LOG = LoggerFactory.getLogger(XlsxUtil.class);
	private String xFile;
	private Workbook workbook;
	private Sheet sheet;

	public XlsxUtil() {
	}

	public XlsxUtil(String xFile) {
		this.xFile = xFile;
		this.initWorkbook();
	}

	public XlsxUtil(InputStream inp) {
		this.initWorkbook(inp);
	}

	/**
	 * Any failure opening the path, such as a missing file, leaves a new empty workbook instead of
	 * an error; stream read errors are already handled inside initWorkbook(inp).
	 */
	public void initWorkbook() {
		InputStream inp = null;
		try {
			inp = new FileInputStream(this.xFile);
			this.initWorkbook(inp);
		} catch (Exception e) {
			// 文件不存在，创建新的workbook
			LOG.error("-> initWorkbook... " + e.getMessage());
			this.newWorkbook();
		} finally {
			close(inp);
		}
	}

	public void initWorkbook(InputStream inp) {
		try {
			// Streams without mark support are wrapped in an 8-byte PushbackInputStream before
			// WorkbookFactory inspects the format; only sheet 0 becomes current.
			if (!inp.markSupported()) {
				inp = new PushbackInputStream(inp, 8);
			}
			this.initSheet(WorkbookFactory.create(inp), 0);
		} catch (Exception e) {
			// 无法读取，创建新的workbook
			LOG.error("-> initWorkbook... " + e.getMessage());
			this.newWorkbook();
		}
	}

	public void newWorkbook() {
		this.workbook = new XSSFWorkbook();
		this.sheet = this.workbook.createSheet();
	}

	private void initSheet(Workbook workbook, int num) {
		this.workbook = workbook;
		this.sheet = this.workbook.getSheetAt(num);
	}

	/**
	 * Loads the file into a separate instance, so this instance's workbook is untouched; an
	 * unreadable file yields a new empty workbook and so no rows.
	 */
	public synchronized List<Map<String, String>> readExcel(String file,
			int startRow, Map<String, Integer> header) {
		XlsxUtil excel = new XlsxUtil(file);
		return excel.getDataByRow(startRow, header);
	}

	/**
	 * Errors are printed, not thrown, and the stream is closed in finally either way.
	 */
	public synchronized void writeExcel(String file) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			this.writeExcel(out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	public synchronized void writeExcel(OutputStream out) throws IOException {
		this.workbook.write(out);
	}

	/**
	 * Failures are logged and an empty list is returned; an unreadable upload reads as an empty
	 * new workbook.
	 */
	public static List<Map<String, String>> readExcel(MultipartFile file,
			int startRow, Map<String, Integer> header) {
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		XlsxUtil xlsx = new XlsxUtil();
		InputStream inp = null;
		try {
			inp = file.getInputStream();
			xlsx.initWorkbook(inp);
			dataList = xlsx.getDataByRow(startRow, header);
		} catch (Exception e) {
			LOG.error("-> readExcel... " + e.getMessage());
		} finally {
			close(inp);
		}
		return dataList;
	}

	// 用于 readExcel & writeExcel
	public static void close(Closeable... closeables) {
		if (closeables == null || closeables.length <= 0) {
			return;
		}
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// shiftRows: 将startRow至endRow的行移动rows行
	public void shiftRows(int startRow, int endRow, int rows) {
		// A negative rows value moves rows up; row heights move with the rows.
		sheet.shiftRows(startRow, endRow, rows, true, false);
	}

	// clone blank Row
	public void cloneBlankRow(int curRow, int oriRow) {
		Row insertRow = sheet.createRow(curRow);
		Row originRow = sheet.getRow(oriRow);
		insertRow.setHeight(originRow.getHeight());
		CellStyle rowStyle = originRow.getRowStyle();
		if (rowStyle != null) {
			insertRow.setRowStyle(rowStyle);
		}
		this.cloneMergedRegion(curRow, oriRow);
	}

	/**
	 * A region starting at oriRow keeps its row span and columns; e.g. rows 5 to 6, columns 0 to
	 * 3, copied with curRow 9, become rows 9 to 10.
	 */
	public void cloneMergedRegion(int curRow, int oriRow) {
		CellRangeAddress region;
		int rows;
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			region = sheet.getMergedRegion(i);
			if (region.getFirstRow() == oriRow) {
				rows = region.getLastRow() - oriRow;
				CellRangeAddress newRegion = new CellRangeAddress(curRow, curRow
						+ rows, region.getFirstColumn(), region.getLastColumn());
				sheet.addMergedRegion(newRegion);
			}
		}
	}

	// 删除curRow起的rows行，并上移后续行
	public void removeExcelRow(int curRow, int rows) {
		int endRow = curRow + rows;
		// Walks backwards because removing index i renumbers later regions; e.g. curRow 3 with
		// rows 2 drops regions starting on rows 3 or 4, and row 5 onward then moves up to row 3.
		for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
			CellRangeAddress region = sheet.getMergedRegion(i);
			if (region.getFirstRow() >= curRow && region.getFirstRow() < endRow) {
				sheet.removeMergedRegion(i);
			}
		}
		sheet.shiftRows(endRow, sheet.getLastRowNum() + 1, -rows, true, false);
	}

	// read excel from rowNum by columns.
	public List<Map<String, String>> getDataByRow(int startRow,
			Map<String, Integer> header) {
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		if (header == null || header.isEmpty()) {
			return dataList;
		}

		String key;
		Cell cell;
		Map<String, String> rowMap;
		Set<Entry<String, Integer>> columns = header.entrySet();
		for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			if (row == null) {
				break;
			}

			rowMap = new HashMap<String, String>();
			for (Entry<String, Integer> entry : columns) {
				if ("".equals(entry.getKey())) {
					continue;
				}
				cell = row.getCell(entry.getValue());
				rowMap.put(entry.getKey(), this.getCellValue(cell));
			}
			dataList.add(rowMap);
		}
		return dataList;
	}

	public String getCellValue(Cell cell) {
		if (cell == null) {
			return "";
		}
		double d;
		switch (cell.getCellType()) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			d = cell.getNumericCellValue();
			// Dates use the same pattern as Const.DTF; plain numbers go through decimal2Text.
			if (DateUtil.isCellDateFormatted(cell)) {
				Date date = DateUtil.getJavaDate(d);
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
			}
			return decimal2Text(d);
		case FORMULA:
			// Formulas are not evaluated; the value cached in the file is used, and error or blank
			// results give "".
			switch (cell.getCachedFormulaResultType()) {
			case NUMERIC:
				return decimal2Text(cell.getNumericCellValue());
			case STRING:
				return cell.getStringCellValue();
			case BOOLEAN:
				return String.valueOf(cell.getBooleanCellValue());
			default:
				return "";
			}
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			return "";
		}
	}

	/**
	 * Converts to Excel-style text and expands scientific forms from the exponent: "1.5E-05" gives
	 * len 1 + 5 = 6 and prints "0.000015", while "1.23E+19" gives 2 - 19, below 1, and prints the
	 * integer part. Otherwise a trailing ".0" is cut, so "3.0" becomes "3".
	 */
	private String decimal2Text(double d) {
		String text = NumberToTextConverter.toText(d);
		if (text.indexOf('E') > 0) {
			// 超出long，则按照e的位数来动态确定
			String[] ss = text.split("E");
			int len = ss[0].indexOf('.') < 0 ? 0 : ss[0].split("\\.")[1].length();
			int n = Math.abs(Integer.parseInt(ss[1]));
			boolean isMinus = (ss[1].indexOf('-') == 0);
			// 小数位 = len +- n
			len = isMinus ? len + n : (len - n);
			BigDecimal bd = new BigDecimal(text);
			if (len > 0) {
				bd.setScale(len, BigDecimal.ROUND_HALF_UP);
				return bd.toPlainString();
			} else {
				return bd.toBigInteger().toString();
			}
		}
		return text.replaceAll("\\.0+$", "");
	}

	public String getCellValue(int rowNo, int colNo) {
		Row row = sheet.getRow(rowNo);
		if (row == null) {
			return "";
		}
		Cell cell = row.getCell(colNo);
		return this.getCellValue(cell);
	}

	/**
	 * Missing rows and cells are created, and the value is always stored as text.
	 */
	public void setCellValue(int rowNo, int colNo, String value) {
		Row row = sheet.getRow(rowNo);
		if (row == null) {
			row = sheet.createRow(rowNo);
		}
		Cell cell = row.getCell(colNo);
		if (cell == null) {
			cell = row.createCell(colNo);
		}
		cell.setCellValue(value);
	}

	public float[] getColWidth(int maxColNum) {
		float[] widths = new float[maxColNum];
		for(int j = 0; j < maxColNum; j++) {
			widths[j] = sheet.getColumnWidthInPixels(j);
		}
		return widths;
	}

	public int getMaxRowNum() {
		return this.sheet.getLastRowNum();
	}

	/**
	 * Scans rows 0 to rowNum - 1; getLastCellNum is one past the last cell index, so this is a
	 * column count, 0 when no row has cells.
	 */
	public int getMaxColNum(int rowNum) {
		int maxColNum = 0;
		Row row;
		for (int i = 0; i < rowNum; i++) {
			row = sheet.getRow(i);
			if (row != null) {
				int colNum = row.getLastCellNum();
				if (colNum > maxColNum) {
					maxColNum = colNum;
				}
			}
		}
		return maxColNum;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public Sheet getSheet() {
		return sheet;
	}

	public Row getRow(int i) {
		return sheet.getRow(i);
	}
	
	public String getFile() {
		return xFile;
	}
	

}
