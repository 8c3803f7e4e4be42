/*
 * Collects log rows in an in-memory POI workbook and writes nothing to disk until close saves it
 * to the path.
 */
package org.example;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

// The migration log: one row per record under a header row, written as .xlsx to the path on close.
public class ExcelLogger {
    private final String path;
    private Workbook workbook = new XSSFWorkbook();
    private final Sheet sheet = workbook.createSheet("Migration Log");

    public ExcelLogger(String path) {
        this.path = path;
        log(new LogEntry("Record ID", "Metadata Status", "Error Message"));
    }

    public void log(LogEntry entry) {
        // getPhysicalNumberOfRows counts the rows made so far, and since rows are only appended it
        // is the next free index: header at 0, first entry at 1.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        row.createCell(0).setCellValue(entry.recordId());
        row.createCell(1).setCellValue(entry.metadataStatus());
        row.createCell(2).setCellValue(entry.errorMessage());
    }

    // Writes the workbook once; a later call does nothing.
    public void close() throws IOException {
        if (workbook == null) return;
        try (Workbook book = workbook; FileOutputStream out = new FileOutputStream(path)) {
            // Clearing the field first means a second close returns at once, even when the write
            // below throws.
            workbook = null;
            book.write(out);
        }
    }

    @Override
    public String toString() {
        return path;
    }
}
