/*
 * Loads the whole sheet once, in the constructor, into string arrays. Each cell is turned into
 * text by its type, so the getters only look up a column by name and convert text. Lookups go
 * through getColIndex, which takes the first matching header. The typed getters reuse ReadXML's
 * number and boolean parsing, so XML and XLSX values convert alike.
 */
package fntd.io;

import java.io.File;
import java.io.IOException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads one sheet of an XLSX file whose first row holds the column names. Row 0 is the first row
 * below the names. A missing column or cell, or a value that does not convert, gives the default.
 */
public class ReadXLSX {

	private String[] colNames;
	private String[][] cells; // [row][column], rows below the header

	public ReadXLSX(String file, int sheet) throws IOException, InvalidFormatException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(new File(file))) {
			Sheet s = workbook.getSheetAt(sheet);
			Row header = s.getRow(s.getFirstRowNum());
			// getLastCellNum is one past the last cell index, or -1 for a row with no cells, so it
			// serves as the column count with 0 as its floor.
			int nCols = header == null ? 0 : Math.max(0, header.getLastCellNum());
			colNames = new String[nCols];
			for (int j = 0; j < nCols; j++) colNames[j] = text(header.getCell(j));
			// getLastRowNum is the last row's index. Last minus first therefore counts the rows
			// below the header: a header at 0 and a last row 2 give 2 data rows.
			int nRows = Math.max(0, s.getLastRowNum() - s.getFirstRowNum());
			cells = new String[nRows][nCols];
			for (int i = 0; i < nRows; i++) {
				Row row = s.getRow(s.getFirstRowNum() + 1 + i);
				// A missing row becomes nulls, so gaps in the sheet keep their row positions.
				for (int j = 0; j < nCols; j++) cells[i][j] = row == null ? null : text(row.getCell(j));
			}
		}
	}

	private static String text(Cell cell) {
		if (cell == null) return null;
		CellType type = cell.getCellType();
		// For a formula, the last calculated result decides the type; nothing is recalculated.
		if (type == CellType.FORMULA) type = cell.getCachedFormulaResultType();
		switch (type) {
			// Numbers come back as Java double text, so an integer cell 3 reads as "3.0".
			case NUMERIC: return String.valueOf(cell.getNumericCellValue());
			case BOOLEAN: return String.valueOf(cell.getBooleanCellValue());
			case STRING:  return cell.getStringCellValue();
			// Blank and error cells become null, as if absent.
			default:      return null;
		}
	}

	public String[] getColNames() {
		return colNames;
	}

	public int getColIndex(String name) {
		for (int j = 0; j < colNames.length; j++) {
			// With duplicate names the leftmost column wins; a null name throws.
			if (name.equals(colNames[j])) return j;
		}
		return -1;
	}

	public String[] getCol(String name) {
		int j = getColIndex(name);
		String[] col = new String[cells.length];
		// Unlike get, this gives empty strings, never null, for missing cells or an unknown
		// column.
		for (int i = 0; i < cells.length; i++) col[i] = j < 0 || cells[i][j] == null ? "" : cells[i][j];
		return col;
	}

	private String get(String column, int row) {
		int j = getColIndex(column);
		if (j < 0 || row < 0 || row >= cells.length) return null;
		return cells[row][j];
	}

	public String getFromXLSX(String column, int row, String defaultValue) {
		String value = get(column, row);
		return value == null ? defaultValue : value;
	}

	public double getFromXLSX(String column, int row, double defaultValue) {
		return ReadXML.toDouble(get(column, row), defaultValue);
	}

	public float getFromXLSX(String column, int row, float defaultValue) {
		return (float) getFromXLSX(column, row, (double) defaultValue);
	}

	public int getFromXLSX(String column, int row, int defaultValue) {
		// NaN as the inner default marks a missing or unreadable value, so the caller's default
		// can be used instead. Otherwise the value is rounded: "2.5" gives 3.
		double value = getFromXLSX(column, row, Double.NaN);
		return Double.isNaN(value) ? defaultValue : (int) Math.round(value);
	}

	public boolean getFromXLSX(String column, int row, boolean defaultValue) {
		return ReadXML.toBoolean(get(column, row), defaultValue);
	}
}
