/*
 * Turns uploaded CSV, Excel and Parquet files into lists of rows, each row a list of cell values,
 * for two uses: a preview capped at a row limit and a full read for import. The preview path picks
 * a parser from the file name's extension, while the import path picks it from a type word the
 * caller passes. Both paths share the CSV record reader and field splitter, the Excel cell
 * converter and the workbook factory. The Excel parsers call readOriginalFileName first, because
 * the workbook format comes from the name kept in a sidecar .meta file, not from the stored path.
 * Parquet output puts the column names first, as an extra header row.
 */
package com.mivelor.server.service;

import com.jerolba.carpet.CarpetReader;
import com.jerolba.carpet.CloseableIterator;
import com.jerolba.carpet.io.FileSystemInputFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FileParser {

    private static final Logger log = LoggerFactory.getLogger(FileParser.class);
    /**
     * Default row cap for previews. CSV and Excel count a header line within it, while Parquet
     * adds its header row on top of it.
     */
    private static final int PREVIEW_LIMIT = 20;

    public List<List<Object>> parseAndSampleFile(Path filePath, String fileName) throws IOException {
        return parseAndSampleFile(filePath, fileName, PREVIEW_LIMIT);
    }

    public List<List<Object>> parseAndSampleFile(Path filePath, String fileName, int limit) throws IOException {
        // The extension test ignores case, so "DATA.CSV" goes to the CSV parser. An unmatched name
        // throws before the file is opened.
        if (fileName.toLowerCase().endsWith(".csv")) {
            return parseCSV(filePath, limit);
        } else if (fileName.toLowerCase().endsWith(".xlsx") || fileName.toLowerCase().endsWith(".xls")) {
            return parseExcel(filePath, limit);
        } else if (fileName.toLowerCase().endsWith(".parquet")) {
            return parseParquet(filePath, limit);
        } else {
            throw new IllegalArgumentException("Unsupported file format: " + fileName);
        }
    }

    /**
     * Only "csv", "excel" and "parquet" are accepted, in any case, and no row cap applies.
     */
    public List<List<Object>> parseFileForImport(Path filePath, String fileType) throws IOException {
        switch (fileType.toLowerCase()) {
            case "csv":
                return parseCSVFileForImport(filePath);
            case "excel":
                return parseExcelFileForImport(filePath);
            case "parquet":
                return parseParquetFileForImport(filePath);
            default:
                throw new IllegalArgumentException("Unsupported file type for import: " + fileType);
        }
    }

    public String readOriginalFileName(Path filePath) {
        // The sidecar is the stored path with ".meta" appended, e.g. upload/123 becomes
        // upload/123.meta. Its whole UTF-8 content is returned untrimmed as the name. When the
        // sidecar is absent or cannot be read, the stored file's own name is returned.
        Path metaPath = Paths.get(filePath.toString() + ".meta");
        if (Files.exists(metaPath)) {
            try {
                return new String(Files.readAllBytes(metaPath), StandardCharsets.UTF_8);
            } catch (IOException e) {
                log.warn("Failed to read meta file: {}", metaPath);
            }
        }
        return filePath.getFileName().toString();
    }

    private List<List<Object>> parseCSV(Path filePath, int limit) throws IOException {
        List<List<Object>> result = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            String line;
            int count = 0;
            boolean isFirstLine = true;
            // The limit is checked after each record is read, so at most limit records are kept,
            // and a limit of 0 or less returns an empty list.
            while ((line = readCSVRecord(reader)) != null && count < limit) {
                List<Object> row = parseCSVLine(line);
                // The first record is kept and counted like any other, so a header line takes one
                // of the limit slots.
                if (isFirstLine) {
                    if (isLikelyHeaderRow(row)) {
                        result.add(row);
                        count++;
                    } else {
                        result.add(row);
                        count++;
                    }
                    isFirstLine = false;
                } else {
                    result.add(row);
                    count++;
                }
            }
        }
        return result;
    }

    /** The next CSV record: a line whose quotes are unbalanced continues on the following lines. */
    private static String readCSVRecord(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        String next;
        // Doubled quotes ("") add two to the count, so they leave the parity unchanged. Example:
        // a,"b followed by c" gives the single record a,"b\nc". If the file ends with a quote
        // still open, the joined text so far is returned as it is.
        while (line != null && line.chars().filter(c -> c == '"').count() % 2 != 0 && (next = reader.readLine()) != null) {
            line = line + "\n" + next;
        }
        return line;
    }

    /**
     * Splits one record into trimmed string fields and converts no value to a number. A doubled
     * quote inside quotes becomes one quote, and commas inside quotes stay in the field. Example:
     * x, "a,b" ,"he said ""hi""" gives [x, a,b, he said "hi"]. The final add means an empty line
     * yields one empty field, and a trailing comma yields a final empty field.
     */
    private List<Object> parseCSVLine(String line) {
        List<Object> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;

        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (inQuotes) {
                if (ch == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        current.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    current.append(ch);
                }
            } else {
                if (ch == '"') {
                    inQuotes = true;
                } else if (ch == ',') {
                    result.add(current.toString().trim());
                    current = new StringBuilder();
                } else {
                    current.append(ch);
                }
            }
        }
        result.add(current.toString().trim());
        return result;
    }

    /**
     * Counts cells that are present, non-blank and not numeric, but divides by the full row size,
     * so blank cells lower the ratio. Example: [id, name, 3] gives 2/3 ≈ 0.67 > 0.6, so it is a
     * header. [id, 2, 3] gives 1/3, so it is not.
     */
    private boolean isLikelyHeaderRow(List<Object> row) {
        if (row.isEmpty()) return false;

        int nonNumericCount = 0;
        int totalCount = row.size();

        for (Object value : row) {
            if (value == null) continue;
            String strValue = value.toString().trim();
            if (strValue.isEmpty()) continue;
            if (!isLikelyNumeric(strValue)) {
                nonNumericCount++;
            }
        }

        double ratio = (double) nonNumericCount / totalCount;
        return ratio > 0.6;
    }

    /**
     * Double.parseDouble also accepts Java forms such as "NaN", "Infinity", "1.5d" or "0x1p3", and
     * surrounding whitespace, so these count as numeric. The patterns are tried only after parsing
     * fails.
     */
    private boolean isLikelyNumeric(String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return value.matches("[+-]?\\d+(\\.\\d*)?([eE][+-]?\\d+)?") ||
                   value.matches("[+-]?\\.\\d+([eE][+-]?\\d+)?");
        }
    }

    /**
     * Reads only the first sheet. An IOException is logged and rethrown unchecked. An unknown
     * extension in the stored name ends in IllegalArgumentException from createWorkbook.
     */
    private List<List<Object>> parseExcel(Path filePath, int limit) {
        List<List<Object>> result = new ArrayList<>();
        String originalFileName = readOriginalFileName(filePath);
        try (FileInputStream fis = new FileInputStream(filePath.toFile());
             Workbook workbook = createWorkbook(originalFileName, fis)) {

            Sheet sheet = workbook.getSheetAt(0);
            int count = 0;

            for (Row row : sheet) {
                if (count >= limit) break;

                List<Object> rowData = new ArrayList<>();
                // getLastCellNum is one past the last cell's index and -1 for a row without cells,
                // so such a row adds nothing. A missing cell in between becomes null, which keeps
                // later values at their column positions.
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    Cell cell = row.getCell(i);
                    rowData.add(getCellValue(cell));
                }
                result.add(rowData);
                count++;
            }
        } catch (IOException e) {
            log.error("Failed to parse Excel file: " + filePath, e);
            throw new RuntimeException("Failed to parse Excel file: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Maps text to String, date-formatted numbers to java.util.Date, whole numbers to Long and
     * other numbers to Double, booleans to Boolean, and blank or absent cells to null. Example:
     * 42.0 gives 42L, while 3.5 stays 3.5. A whole value outside the long range is clamped by the
     * cast to Long.MAX_VALUE or Long.MIN_VALUE.
     */
    private Object getCellValue(Cell cell) {
        if (cell == null) return null;

        // A formula cell is read by the type of its calculated value, like a plain cell of that type.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                if (cell.getNumericCellValue() == Math.floor(cell.getNumericCellValue())) {
                    return (long) cell.getNumericCellValue();
                }
                return cell.getNumericCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            case BLANK:
                return null;
            case ERROR:
                return "#ERROR";
            default:
                return cell.toString();
        }
    }

    /**
     * The header is the key set of the first record only, and each record then adds its values in
     * its map's iteration order. The size check runs before each value row, so with limit 20 the
     * 21st record stops the loop at size 21, giving the header plus 20 rows. An empty file returns
     * an empty list, and any failure, unchecked ones included, is rethrown as IOException.
     */
    private List<List<Object>> parseParquet(Path filePath, int limit) throws IOException {
        try {
            FileSystemInputFile inputFile = new FileSystemInputFile(filePath.toFile());
            CarpetReader<Map> reader = new CarpetReader<>(inputFile, Map.class);

            List<List<Object>> result = new ArrayList<>();
            boolean headerAdded = false;

            try (CloseableIterator<Map> iterator = reader.iterator()) {
                while (iterator.hasNext()) {
                    Map<?, ?> row = iterator.next();
                    if (!headerAdded) {
                        result.add(new ArrayList<>(row.keySet()));
                        headerAdded = true;
                    }
                    if (result.size() > limit) break;
                    result.add(new ArrayList<>(row.values()));
                }
            }
            return result;
        } catch (Exception e) {
            log.error("Failed to parse Parquet file: " + filePath, e);
            throw new IOException("Failed to parse Parquet file: " + e.getMessage(), e);
        }
    }

    /**
     * Reads every record with no cap. The first line gets no special treatment, so a header line
     * comes back as the first row.
     */
    private List<List<Object>> parseCSVFileForImport(Path filePath) throws IOException {
        List<List<Object>> result = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            String line;
            while ((line = readCSVRecord(reader)) != null) {
                List<Object> row = parseCSVLine(line);
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Same row and cell handling as parseExcel but with no row cap, and I/O failures propagate as
     * IOException rather than being wrapped.
     */
    private List<List<Object>> parseExcelFileForImport(Path filePath) throws IOException {
        List<List<Object>> result = new ArrayList<>();
        String originalFileName = readOriginalFileName(filePath);
        try (FileInputStream fis = new FileInputStream(filePath.toFile());
             Workbook workbook = createWorkbook(originalFileName, fis)) {

            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                List<Object> rowData = new ArrayList<>();
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    Cell cell = row.getCell(i);
                    rowData.add(getCellValue(cell));
                }
                result.add(rowData);
            }
        }
        return result;
    }

    /**
     * Matching ignores case: .xlsx opens as the XML-based workbook and .xls as the older binary
     * one. Any other name throws, and the caller's try-with-resources still closes the stream.
     */
    private Workbook createWorkbook(String originalFileName, FileInputStream fis) throws IOException {
        if (originalFileName.toLowerCase().endsWith(".xlsx")) {
            return new XSSFWorkbook(fis);
        } else if (originalFileName.toLowerCase().endsWith(".xls")) {
            return new HSSFWorkbook(fis);
        } else {
            throw new IllegalArgumentException("Invalid Excel file format: " + originalFileName);
        }
    }

    /**
     * Same header-then-values layout as parseParquet, but every record is read.
     */
    private List<List<Object>> parseParquetFileForImport(Path filePath) throws IOException {
        try {
            FileSystemInputFile inputFile = new FileSystemInputFile(filePath.toFile());
            CarpetReader<Map> reader = new CarpetReader<>(inputFile, Map.class);

            List<List<Object>> result = new ArrayList<>();
            boolean headerAdded = false;

            CloseableIterator<Map> iterator = reader.iterator();
            while (iterator.hasNext()) {
                Map<?, ?> row = iterator.next();
                if (!headerAdded) {
                    result.add(new ArrayList<>(row.keySet()));
                    headerAdded = true;
                }
                result.add(new ArrayList<>(row.values()));
            }
            return result;
        } catch (Exception e) {
            log.error("Failed to parse Parquet file: " + filePath, e);
            throw new IOException("Failed to parse Parquet file: " + e.getMessage(), e);
        }
    }
}
