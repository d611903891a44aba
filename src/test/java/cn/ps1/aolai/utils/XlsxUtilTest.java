/*
 * Builds a small workbook in memory and checks that reading gives every cell as a string keyed by
 * header field.
 */
package cn.ps1.aolai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

class XlsxUtilTest {

	/**
	 * Maps each field name to a zero-based column index.
	 */
	static final Map<String, Integer> HEADER = Map.of("name", 0, "qty", 1, "price", 2, "day", 3);

	private XlsxUtil sample() {
		XlsxUtil xlsx = new XlsxUtil();
		xlsx.newWorkbook();
		xlsx.setCellValue(0, 0, "name");
		xlsx.setCellValue(1, 0, "苹果");
		xlsx.getSheet().getRow(1).createCell(1).setCellValue(42);
		xlsx.getSheet().getRow(1).createCell(2).setCellValue(3.25);
		CellStyle style = xlsx.getWorkbook().createCellStyle();
		// Excel stores dates as numbers, so only this format marks the cell as a date.
		style.setDataFormat(xlsx.getWorkbook().getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		xlsx.getSheet().getRow(1).createCell(3).setCellValue(java.sql.Date.valueOf("2026-12-12"));
		xlsx.getSheet().getRow(1).getCell(3).setCellStyle(style);
		xlsx.setCellValue(2, 0, "梨");
		return xlsx;
	}

	@Test
	void writeAndRead(@TempDir Path dir) throws Exception {
		String file = dir.resolve("a.xlsx").toString();
		sample().writeExcel(file);
		// Reading from row 1 skips the header row. Row 2 holds only a name, so its other fields
		// read as "", and 42 reads as "42" rather than "42.0".
		List<Map<String, String>> rows = new XlsxUtil().readExcel(file, 1, HEADER);
		assertEquals(List.of(Map.of("name", "苹果", "qty", "42", "price", "3.25", "day", "2026-12-12 00:00:00"),
				Map.of("name", "梨", "qty", "", "price", "", "day", "")), rows);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sample().writeExcel(out);
		MockMultipartFile upload = new MockMultipartFile("file", "a.xlsx", null, out.toByteArray());
		// The same sheet read from an upload must give identical rows.
		assertEquals(rows, XlsxUtil.readExcel(upload, 1, HEADER));
	}

	@Test
	void formulaAndExponent() {
		XlsxUtil xlsx = sample();
		Row row = xlsx.getSheet().getRow(2);
		row.createCell(1).setCellFormula("\"a\"&\"b\"");
		row.createCell(2).setCellFormula("1>0");
		// 2e16 must read as full digits, not in exponent notation.
		row.createCell(3).setCellValue(2e16);
		// Evaluating first stores the formula results that the reader returns: "ab" and "true".
		xlsx.getWorkbook().getCreationHelper().createFormulaEvaluator().evaluateAll();
		assertEquals(List.of(Map.of("name", "梨", "qty", "ab", "price", "true", "day", "20000000000000000")),
				xlsx.getDataByRow(2, HEADER));
	}

	@Test
	void removeExcelRow() {
		XlsxUtil xlsx = new XlsxUtil();
		xlsx.newWorkbook();
		for (int i = 0; i < 6; i++) {
			xlsx.setCellValue(i, 0, "r" + i);
		}
		xlsx.getSheet().addMergedRegion(new CellRangeAddress(2, 2, 0, 1));
		xlsx.getSheet().addMergedRegion(new CellRangeAddress(5, 5, 0, 1));
		// Rows 1 and 2 go, and later rows move up by two. The merge on row 2 is dropped, and the
		// one on row 5 moves to row 3.
		xlsx.removeExcelRow(1, 2);
		assertEquals("r0", xlsx.getCellValue(0, 0));
		assertEquals("r3", xlsx.getCellValue(1, 0));
		assertEquals("r5", xlsx.getCellValue(3, 0));
		assertEquals(3, xlsx.getMaxRowNum());
		assertEquals(List.of(new CellRangeAddress(3, 3, 0, 1)), xlsx.getSheet().getMergedRegions());
	}
}
