/*
 * Reads a CSV, or the first sheet of an .xlsx converted to a temporary CSV, and for each row sends
 * one HTTP PUT that adds or updates metadata fields on the record named in its recordid column.
 * Each row's outcome is recorded in an Excel log beside the input. main prompts for the path,
 * creates the log and a token manager, and hands them to processCsv, which loads every row, checks
 * the header, then runs the rows on a pool of three workers. Each worker takes a bearer token from
 * the shared token manager and calls updateField, whose empty or error string decides the row's
 * status. Atomic counters shared by the workers feed a console progress line that is redrawn every
 * two seconds.
 */
package org.example;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.slf4j.LoggerFactory;

public class AssetMigrationBatch {
    /**
     * Default token endpoint; refreshToken reads a system property first, so a run can point
     * elsewhere without rebuilding.
     */
    private static final String APRIMO_TOKEN_URL = "https://tenant.example/login/connect/token";
    /**
     * Sent with the secret below as a form-encoded client-credentials grant on every refresh.
     */
    private static final String APRIMO_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String APRIMO_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    // field types of the CSV columns
    private static final Map<String, String> fieldTypeMap = Map.of(
            "Swatch PDF", "Record Link",
            "Print Specs PDF", "Record Link",
            "Related Files", "Record Link",
            "Related Archive", "Record Link",
            "DisplayTitle", "Text",
            "Rank", "Numeric"
    );

    /**
     * Caches one bearer token and its expiry. processCsv shares a single instance across all three
     * workers, so getValidToken is synchronized and a refresh runs inside that lock. Callers
     * arriving during a refresh wait, then reuse the new token instead of each requesting one.
     */
    private static class AprimoTokenManager {
        private String accessToken;
        /**
         * Local epoch milliseconds at which the token lapses; it stays zero until the first
         * refresh, a case the null check on accessToken already covers.
         */
        private long expiryTimeMillis;
        private static final ObjectMapper mapper = new ObjectMapper();

        public synchronized String getValidToken() throws IOException {
            // Refreshes when there is no token yet or when less than a minute remains. Example: an
            // expires_in of 3600 received at time T sets the expiry to T + 3,600,000 ms, so calls
            // after T + 3,540,000 ms fetch a new token, and a token handed to a worker has at
            // least a minute left for its request.
            if (accessToken == null || System.currentTimeMillis() > expiryTimeMillis - 60000) {
                refreshToken();
            }
            return accessToken;
        }

        private void refreshToken() throws IOException {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpPost post = new HttpPost(System.getProperty("aprimo.tokenUrl", APRIMO_TOKEN_URL));
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                // URL-encoding keeps characters such as & or = in the id or secret from splitting
                // the form body into extra parameters.
                String body = "grant_type=client_credentials&client_id=" + URLEncoder.encode(APRIMO_CLIENT_ID, StandardCharsets.UTF_8.name()) +
                        "&client_secret=" + URLEncoder.encode(APRIMO_CLIENT_SECRET, StandardCharsets.UTF_8.name()) +
                        "&scope=api";
                post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
                try (CloseableHttpResponse response = client.execute(post)) {
                    // The body is parsed as JSON whatever the status code; if access_token or
                    // expires_in is absent, get returns null and the following call throws a
                    // NullPointerException that propagates out of getValidToken.
                    JsonNode json = mapper.readTree(response.getEntity().getContent());
                    accessToken = json.get("access_token").asText();
                    int expiresIn = json.get("expires_in").asInt();
                    // The long literal makes the multiplication run in long arithmetic, e.g. 3600
                    // seconds becomes 3,600,000 ms.
                    expiryTimeMillis = System.currentTimeMillis() + expiresIn * 1000L;
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ((Logger) LoggerFactory.getLogger("org.apache.poi"))
                .setLevel(Level.WARN);

        Scanner scanner = new Scanner(System.in);
        System.out.println("Enter CSV path:");
        // trim runs first so that surrounding spaces do not hide quotes; the regex then drops one
        // quote or double quote at the start and one at the end, so a path pasted with its quotes
        // is accepted.
        File csvFile = new File(scanner.nextLine().trim().replaceAll("^['\"]|['\"]$", ""));
        // Only existence is checked here; whether the file is read as CSV or converted from .xlsx
        // is decided later by its extension.
        if (!csvFile.exists()) throw new FileNotFoundException("CSV not found");

        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The log goes in the input's directory, named by the start time to the second, so
        // separate runs get separate files unless they start within the same second. If the path
        // has no parent, getParent is null and File resolves the name against the working
        // directory.
        File logFile = new File(csvFile.getParent(), "MigrationLog_" + timestamp + ".xlsx");
        ExcelLogger logger = new ExcelLogger(logFile.getAbsolutePath());
        AprimoTokenManager tokenManager = new AprimoTokenManager();
        // Fetching a token up front means bad credentials or an unreachable endpoint end the run
        // with an exception from main before the input is parsed.
        tokenManager.getValidToken();

        // This instance is the one the workers use; it requests its own token on the first
        // worker's call.
        AprimoTokenManager aprimoTokenManager = new AprimoTokenManager();
        // processCsv wraps any failure in a RuntimeException, so on failure main exits without
        // printing the completion message.
        processCsv(csvFile, aprimoTokenManager, logger);
        logger.close();
        System.out.println("Migration completed. Log saved: " + logFile.getAbsolutePath());
    }

    /**
     * Loads every row into memory before submitting any, so the total and the header check are
     * settled before the first request. Rows then run three at a time, and the method returns only
     * after every task has finished and been logged.
     */
    private static void processCsv(File localCsv, AprimoTokenManager aprimoTokenManager, ExcelLogger logger) {
        // Three threads bound the number of concurrent PUTs to three.
        ExecutorService executor = Executors.newFixedThreadPool(3);
        List<Future<?>> futures = new ArrayList<>();
        // Each submitted task increments exactly one of uploaded, failed or skipped, so pending on
        // the progress line reaches zero when all rows are done.
        AtomicInteger uploaded = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);
        AtomicInteger skipped = new AtomicInteger(0);
        // Incremented on the submitting thread as each row is queued, so early ticks can show a
        // total that is still growing.
        AtomicInteger totalFiles = new AtomicInteger(0);
        // Holds the record ID most recently started by any worker; with three workers in flight it
        // shows only the latest.
        AtomicReference<String> currentUploadingFile = new AtomicReference<>("-");
        AtomicBoolean uploadStarted = new AtomicBoolean(false);

        ScheduledExecutorService uploadProgressExecutor = Executors.newSingleThreadScheduledExecutor();
        uploadProgressExecutor.scheduleAtFixedRate(() -> {
            if (!uploadStarted.get()) return; // <-- skip until metadata update starts
            int done = uploaded.get();
            int fail = failed.get();
            int skip = skipped.get();
            int pending = totalFiles.get() - (done + fail + skip);
            // The percentage counts done and failed rows but not skipped ones. Example: 10 rows
            // with 6 done, 1 failed and 3 skipped print 70.00% with 0 pending; a total of 0
            // divides by 1 instead. The leading \r redraws the same console line, and println
            // output from workers breaks it onto new lines.
            System.out.print(String.format(
                    "\r⬆️ Updating [%s] %.2f%% | %d Done, %d Failed, %d Pending (%d Skipped), %d Total",
                    currentUploadingFile.get(),
                    ((done + fail) * 100.0) / (totalFiles.get() == 0 ? 1 : totalFiles.get()),
                    done,
                    fail,
                    pending,
                    skip,
                    totalFiles.get()
            ));
        }, 0, 2, TimeUnit.SECONDS);

        File convertedCsv = null;
        try {
            // The extension test ignores case, so .XLSX is converted too; the temporary CSV then
            // replaces localCsv for parsing and is deleted after a successful run.
            if (localCsv.getName().toLowerCase().endsWith(".xlsx")) {
                convertedCsv = convertExcelToCsv(localCsv);
                localCsv = convertedCsv;
            }

            List<CSVRecord> records = new ArrayList<>();
            Set<String> headers = new HashSet<>();

            String os = System.getProperty("os.name").toLowerCase();
            Charset charset;
            // Input is decoded as Cp1252 on Windows and as UTF-8 elsewhere, so a file holding
            // non-ASCII bytes can yield different text on different systems.
            if (os.contains("win")) {
                charset = Charset.forName("Cp1252");
            } else {
                charset = StandardCharsets.UTF_8;
            }

            // With REPLACE, bytes the charset cannot decode become the replacement character
            // instead of throwing, so a badly encoded file still parses.
            CharsetDecoder decoder = charset.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);

            // The first line is taken as the header, values are trimmed and blank lines are
            // skipped, so a whitespace-only cell reaches the workers as an empty string.
            try (Reader reader = new InputStreamReader(new FileInputStream(localCsv), decoder);
                 CSVParser parser = CSVFormat.DEFAULT.withFirstRecordAsHeader()
                         .withIgnoreSurroundingSpaces()
                         .withTrim()
                         .withDelimiter(',')
                         .withIgnoreEmptyLines()
                         .parse(reader)) {

                headers.addAll(parser.getHeaderMap().keySet());
                for (CSVRecord record : parser) {
                    records.add(record);
                }
            }

            // The check is exact and case-sensitive, so a RecordID header fails it. The exception
            // is caught below and rethrown wrapped, before any request is sent.
            if (!headers.contains("recordid")) throw new IllegalArgumentException("❌ Missing mandatory 'recordid' column.");

            for (CSVRecord record : records) {
                totalFiles.incrementAndGet();
                futures.add(executor.submit(() -> {
                    // The header's presence is already checked, so only a blank value sends a row
                    // to the skip branch below.
                    String recordId = record.isMapped("recordid") ? record.get("recordid").trim() : "";
                    String metadataStatus = "Not Applied";
                    String errorMessage = "-";

                    // Rows without an ID are counted and logged under "-", with no request and
                    // without the pause below.
                    if (recordId.isEmpty()) {
                        skipped.incrementAndGet();
                        synchronized (logger) {
                            logger.log(new LogEntry("-", "Not Applied", "Missing Record ID"));
                        }
                        return null;
                    }

                    try {
                        // Set before the request so the progress line names a record in flight;
                        // the first such row also turns the ticker's output on.
                        currentUploadingFile.set(recordId); // update current uploading file
                        uploadStarted.set(true); // <-- start uploading

                        // A token is requested per row; the manager returns the cached one unless
                        // it is near expiry.
                        String updateResult = updateField(aprimoTokenManager.getValidToken(), recordId, record);

                        // updateField reports success as an empty string; a null is treated the
                        // same.
                        if (updateResult == null || updateResult.isEmpty()) {
                            metadataStatus = "Applied";
                            errorMessage = "-";
                            uploaded.incrementAndGet();
                        } else {
                            metadataStatus = "Not Applied";
                            errorMessage = updateResult;
                            failed.incrementAndGet();
                        }

                    } catch (Exception e) {
                        metadataStatus = "Not Applied";
                        errorMessage = "❌ Exception: " + e.getMessage();
                        failed.incrementAndGet();
                    }

                    // The three workers share one logger, so writes are serialized on it; entries
                    // appear in completion order, not input order.
                    synchronized (logger) {
                        logger.log(new LogEntry(recordId, metadataStatus, errorMessage));
                    }

                    System.out.println("✅ Metadata status: " + recordId + " " + metadataStatus);

                    // The pause holds the worker after each processed row, so three workers finish
                    // at most about five rows per second, fewer once request time is added.
                    try { Thread.sleep(600); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                    return null;
                }));
            }

            // shutdown lets queued tasks finish but accepts no new ones. Each f.get waits for its
            // task and rethrows a task's exception as ExecutionException, which is caught below,
            // so awaitTermination returns promptly once the loop ends.
            executor.shutdown();
            for (Future<?> f : futures) f.get();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

            // The ticker stops only after all workers finish; the printed newline moves later
            // output off its redrawn line.
            uploadProgressExecutor.shutdown();
            System.out.println("\n✅ All metadata updates completed.");
            System.out.println(uploaded.get() + " applied, " + failed.get() + " failed, " + skipped.get() + " skipped");

            if (logger != null) {
                try { logger.close(); System.out.println("📁 Log file saved at: " + logger); }
                catch (Exception e) { System.err.println("⚠️ Failed to save log: " + e.getMessage()); }
            }

            if (convertedCsv != null && convertedCsv.exists()) convertedCsv.delete();
        } catch (Exception e) {
            // Rethrown, so main does not report the failed run as completed.
            throw new RuntimeException(e);
        } finally {
            // The pool's and the ticker's threads would keep the JVM alive after an error.
            executor.shutdown();
            uploadProgressExecutor.shutdown();
        }
    }

    /**
     * Writes every present row of the first sheet, header row included, to a temporary CSV. The
     * column count comes from row 0, so a header filling A to E gives 5 columns: later rows are
     * cut to that width and short rows are padded with empty text. A sheet with no row 0 makes
     * getRow return null and fails here.
     */
    public static File convertExcelToCsv(File excelFile) throws IOException {
        Workbook workbook = WorkbookFactory.create(excelFile);
        Sheet sheet = workbook.getSheetAt(0);

        // Created in the system temp directory; processCsv deletes it after a successful run.
        File tempCsv = File.createTempFile("converted-", ".csv");
        // Listing the existing workbook in the try closes it together with the writer and printer.
        try (workbook; BufferedWriter writer = new BufferedWriter(new FileWriter(tempCsv));
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT)) {

            int columnCount = sheet.getRow(0).getLastCellNum();
            for (Row row : sheet) {
                List<String> rowData = new ArrayList<>();
                for (int col = 0; col < columnCount; col++) {
                    // The policy returns null for absent and blank cells alike; both take the
                    // empty-text branch.
                    Cell cell = row.getCell(col, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                    // Missing and blank cells are written as empty text, as a CSV has them; formula
                    // and error cells as "-".
                    if (cell == null || cell.getCellType() == CellType.BLANK) {
                        rowData.add("");
                    } else {
                        switch (cell.getCellType()) {
                            case STRING -> rowData.add(cell.getStringCellValue().trim());
                            // Whole numbers are written without ".0", so 42 becomes "42"; others as
                            // double text, such as "3.5".
                            case NUMERIC -> {
                                // Cells formatted as dates are also NUMERIC, so they are written
                                // as their serial day numbers.
                                double number = cell.getNumericCellValue();
                                rowData.add(number == Math.rint(number) ? NumberToTextConverter.toText(number) : String.valueOf(number));
                            }
                            case BOOLEAN -> rowData.add(String.valueOf(cell.getBooleanCellValue()));
                            default -> rowData.add("-");
                        }
                    }
                }
                // CSVFormat.DEFAULT quotes values holding commas, quotes or line breaks, so such
                // cells survive as one field; pipes are not special and pass through unchanged.
                csvPrinter.printRecord(rowData);
            }
            csvPrinter.flush();
        }
        return tempCsv;
    }

    /**
     * Builds one PUT body for the record. A field is added only when its column exists and its
     * value is non-blank. Returns "" on a 2xx status, a message with status and body otherwise, and
     * a message without sending when Rank is not an int. I/O errors propagate to the caller.
     */
    public static String updateField(String aprimoToken, String recordId, CSVRecord currentRecord) throws IOException {
        // The record ID is appended to the base URL as given, without encoding; a system property
        // can replace the base.
        String baseUrl = System.getProperty("aprimo.recordUrl", "https://tenant.dam.example/api/core/record/") + recordId;

        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode root = objectMapper.createObjectNode();
        ObjectNode fields = root.putObject("fields");
        // The body takes the shape {"fields":{"addOrUpdate":[...]}}. Each field added below is an
        // object with a fixed field id and one localizedValues entry under the same fixed
        // languageId.
        ArrayNode addOrUpdate = fields.putArray("addOrUpdate");

        // 1. DisplayTitle
        if (currentRecord.isMapped("DisplayTitle")) {
            String displayTitle = currentRecord.get("DisplayTitle").trim();
            if (!displayTitle.isEmpty()) {
                ObjectNode display = objectMapper.createObjectNode();
                display.put("id", "5832fd9b-2d7c-4cfc-8fe0-abc2011889db");
                ArrayNode localized = display.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                val.put("value", displayTitle);
                addOrUpdate.add(display);
            }
        }

        // 2. Rank
        if (currentRecord.isMapped("Rank")) {
            String rank = currentRecord.get("Rank").trim();
            if (!rank.isEmpty()) {
                ObjectNode rankNode = objectMapper.createObjectNode();
                rankNode.put("id", "5a0d05cc-9979-4b88-8c8d-b308009505e6");
                ArrayNode localized = rankNode.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                try {
                    // Rank must parse as an int. A value such as "3.5" fails the record, and no
                    // request is sent for it.
                    int numericVal = Integer.parseInt(rank);
                    // Stored as a JSON number, so "+7" becomes 7.
                    val.put("value", numericVal);
                    addOrUpdate.add(rankNode);
                } catch (NumberFormatException ignored) {
                    // Returning here also discards DisplayTitle if it was already added, so the
                    // record gets no update at all.
                    return "❌ Invalid Rank '" + rank + "' for record " + recordId;
                }
            }
        }

        // 3. Swatch PDF
        if (currentRecord.isMapped("Swatch PDF")) {
            String swatchValue = currentRecord.get("Swatch PDF").trim();
            if (!swatchValue.isEmpty()) {
                ObjectNode swatch = objectMapper.createObjectNode();
                swatch.put("id", "bb1c7c36-c5f2-4fe6-bba4-b31a00a863a6");
                ArrayNode localized = swatch.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                ArrayNode linksArray = val.putArray("links");
                // The cell is a pipe-separated list of record IDs, with one link per non-blank
                // entry, in order and with duplicates kept. Example: split turns "A| |B|" into A,
                // " ", B because trailing empties are dropped, and the blank entry is skipped,
                // giving links A and B.
                for (String id : swatchValue.split("\\|")) {
                    if (!id.trim().isEmpty()) {
                        linksArray.addObject().put("recordId", id.trim());
                    }
                }
                addOrUpdate.add(swatch);
            }
        }

        // 4. Print Specs PDF
        if (currentRecord.isMapped("Print Specs PDF")) {
            // Same link-list handling as Swatch PDF, under this field's own id.
            String printSpecsValue = currentRecord.get("Print Specs PDF").trim();
            if (!printSpecsValue.isEmpty()) {
                ObjectNode printSpecs = objectMapper.createObjectNode();
                printSpecs.put("id", "a99a2981-f622-48a1-8956-b31a00a8c88a");
                ArrayNode localized = printSpecs.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                ArrayNode linksArray = val.putArray("links");
                for (String id : printSpecsValue.split("\\|")) {
                    if (!id.trim().isEmpty()) {
                        linksArray.addObject().put("recordId", id.trim());
                    }
                }
                addOrUpdate.add(printSpecs);
            }
        }

        // 5. Related Files
        if (currentRecord.isMapped("Related Files")) {
            // Same pipe-split link list, under this field's own id.
            String relatedFileValue = currentRecord.get("Related Files").trim();
            if (!relatedFileValue.isEmpty()) {
                ObjectNode related = objectMapper.createObjectNode();
                related.put("id", "bee15ded-4be9-4d49-9285-b31c00a2cc4f");
                ArrayNode localized = related.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                ArrayNode linksArray = val.putArray("links");
                for (String id : relatedFileValue.split("\\|")) {
                    if (!id.trim().isEmpty()) {
                        linksArray.addObject().put("recordId", id.trim());
                    }
                }
                addOrUpdate.add(related);
            }
        }

        // 6. Related Archive
        if (currentRecord.isMapped("Related Archive")) {
            // Same pipe-split link list, under this field's own id.
            String relatedArchiveValue = currentRecord.get("Related Archive").trim();
            if (!relatedArchiveValue.isEmpty()) {
                ObjectNode related = objectMapper.createObjectNode();
                related.put("id", "fcd153a1-1db7-4272-ae13-b31b00d5283d");
                ArrayNode localized = related.putArray("localizedValues");
                ObjectNode val = localized.addObject();
                val.put("languageId", "c2bd4f9b-bb95-4bcb-80c3-1e924c9c26dc");
                ArrayNode linksArray = val.putArray("links");
                for (String id : relatedArchiveValue.split("\\|")) {
                    if (!id.trim().isEmpty()) {
                        linksArray.addObject().put("recordId", id.trim());
                    }
                }
                addOrUpdate.add(related);
            }
        }

        // If no column produced a field, addOrUpdate is empty and the PUT is still sent.
        String json = objectMapper.writeValueAsString(root);
        // Printed for every record on stdout, where it interleaves with the progress line.
        System.out.println("Final Update JSON: " + json);
        // A new client per call, closed after the response is read, so no connection is reused
        // between rows.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPut put = new HttpPut(baseUrl);
            put.setHeader("Authorization", "Bearer " + aprimoToken);
            put.setHeader("Content-Type", "application/json");
            put.setHeader("Accept", "application/json");
            put.setHeader("API-VERSION", "1");
            put.setEntity(new StringEntity(json, StandardCharsets.UTF_8));

            try (CloseableHttpResponse response = client.execute(put)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // The body is read before the response and client close; a missing entity becomes
                // "<no content>" in the failure message.
                String responseBody = response.getEntity() != null
                        ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)
                        : "<no content>";

                // Any 2xx status, including one with no body, counts as success and the body is
                // dropped.
                if (statusCode >= 200 && statusCode < 300) {
                    return "";
                } else {
                    return "❌ Failed to update record " + recordId + " | Response: " + statusCode + " - " + responseBody;
                }
            }
        }
    }

}
