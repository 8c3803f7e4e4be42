/*
 * Each test writes an input file under the JUnit temp directory, passes its path to main as a line
 * on System.in, and captures System.out and System.err to read the summary and request lines. One
 * stub process, started once for the class, serves all tests; a daemon thread copies its output
 * into stubLines. A second stub with a different secret is started only for the credentials test,
 * and every stub is destroyed after the class. Results are checked in three places: the console
 * output, the record fields the stub prints and the MigrationLog_ workbook beside the input.
 */
package org.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs AssetMigrationBatch.main against the DAM stand-in in stubs/, whose tokens live 1 s.
class AssetMigrationBatchTest {
    /**
     * Every stub process started, including the extra one from the credentials test, so stopStubs
     * can destroy them all.
     */
    private static final List<Process> stubs = new ArrayList<>();
    /**
     * Written by a reader thread while test threads read and index it, hence a copy-on-write list.
     */
    private static final List<String> stubLines = new CopyOnWriteArrayList<>();
    private static int stubPort;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStub() throws Exception {
        // Only the secret differs between stubs; the client id, the 1-second token life and the
        // records R1 to R13 are fixed in startStub.
        stubPort = startStub("YOUR_CLIENT_SECRET", stubLines);
    }

    @AfterAll
    static void stopStubs() {
        stubs.forEach(Process::destroy);
    }

    @Test
    void csvRunAppliesRecordsSkipsBlankIdsAndLogsEachRow() throws Exception {
        // The second row has no id and is skipped, and R99 is not among the ids the stub knows, so
        // its PUT gets 404: one applied, one failed, one skipped.
        File csv = write("run/in.csv", "recordid,DisplayTitle,Rank,Swatch PDF,Related Files\n"
                + "R1,Spring range,4,R2|R3,R4\n,No id,1,,\nR99,Unknown,2,,\n");
        String output = run(csv, stubPort);

        assertTrue(output.contains("1 applied, 1 failed, 1 skipped"), output);
        // The Swatch PDF cell R2|R3 must arrive as a list of two linked ids, and Rank as the
        // number 4 rather than text.
        assertEquals("R1 {\"5832fd9b-2d7c-4cfc-8fe0-abc2011889db\":\"Spring range\",\"5a0d05cc-9979-4b88-8c8d-b308009505e6\":4,"
                + "\"bb1c7c36-c5f2-4fe6-bba4-b31a00a863a6\":[\"R2\",\"R3\"],\"bee15ded-4be9-4d49-9285-b31c00a2cc4f\":[\"R4\"]}", stubLine("R1"));
        List<String> log = logRows(csv);
        // Header plus three rows: the skipped blank-id row is logged too.
        assertEquals(4, log.size());
        // Rows are sorted by character code, so the blank id '-' comes first, R1 before R99, and
        // the header's 'Re' last.
        assertEquals("- | Not Applied | Missing Record ID", log.get(0));
        assertEquals("R1 | Applied | -", log.get(1));
        // Only the start of the message is fixed; the rest is not checked.
        assertTrue(log.get(2).startsWith("R99 | Not Applied | ❌ Failed to update record R99 | Response: 404"), log.get(2));
    }

    @Test
    void wrongClientCredentialsEndTheRunBeforeAnyRecordIsSent() throws Exception {
        List<String> otherStubLines = new CopyOnWriteArrayList<>();
        int otherPort = startStub("OTHER_SECRET", otherStubLines);
        File csv = write("in.csv", "recordid,DisplayTitle\nR1,Title\n");

        assertThrows(Exception.class, () -> run(csv, otherPort));
        // The second stub prints only after an applied update, so an empty list means no record
        // reached it.
        assertEquals(List.of(), otherStubLines);
    }

    @Test
    void tokenIsRefreshedSoARunThatOutlastsItAppliesEveryRecord() throws Exception {
        StringBuilder rows = new StringBuilder("recordid,DisplayTitle\n");
        // Seven records, R5 to R11; all seven are applied only if every PUT carries a token the
        // stub still accepts, which after its 1-second life needs a fresh one.
        for (int i = 5; i <= 11; i++) rows.append("R").append(i).append(",Title ").append(i).append('\n');
        File csv = write("in.csv", rows.toString());

        assertTrue(run(csv, stubPort).contains("7 applied, 0 failed, 0 skipped"));
    }

    @Test
    void csvWithoutRecordIdColumnFailsSendsNothingAndLeavesNoThreadRunning() throws Exception {
        File csv = write("in.csv", "id,DisplayTitle\nR1,Title\n");
        // stubLines is shared with the other tests, so the count is compared before and after
        // rather than expected empty.
        int linesBefore = stubLines.size();
        // Threads that existed before are ignored, as are daemons such as the stub readers; any
        // other thread must end within 2 s of the failure.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

        Exception e = assertThrows(Exception.class, () -> run(csv, stubPort));

        // The expected message is looked for on the cause, so main must throw an exception
        // wrapping it.
        assertTrue(e.getCause().getMessage().contains("Missing mandatory 'recordid' column"), e.toString());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (threadsBefore.contains(thread) || thread.isDaemon()) continue;
            thread.join(2000);
            assertFalse(thread.isAlive(), thread.getName() + " still runs");
        }
        assertEquals(linesBefore, stubLines.size());
    }

    @Test
    void xlsxRunSendsTheSameRequestsAndLogsAsTheSameCsv() throws Exception {
        File csv = write("csv/in.csv", "recordid,DisplayTitle,Rank,Swatch PDF\nR12,,7,\nR13,Thirteen,2,R12\n,Nameless,1,\n");
        File xlsx = dir.resolve("xlsx/in.xlsx").toFile();
        // Each input gets its own folder because logRows expects exactly one MigrationLog_ file
        // beside it.
        xlsx.getParentFile().mkdirs();
        try (Workbook workbook = new XSSFWorkbook()) {
            // null leaves the cell out, "" makes a blank cell.
            Object[][] cells = {{"recordid", "DisplayTitle", "Rank", "Swatch PDF"}, {"R12", "", 7, ""}, {"R13", "Thirteen", 2, "R12"}, {null, "Nameless", 1}};
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    // Rank goes in as a numeric cell, so equal requests show the xlsx run renders
                    // it the same as the CSV text.
                    if (cells[r][c] instanceof Integer number) row.createCell(c).setCellValue(number);
                    else if ("".equals(cells[r][c])) row.createCell(c).setBlank();
                    else if (cells[r][c] != null) row.createCell(c).setCellValue((String) cells[r][c]);
                }
            }
            try (OutputStream out = Files.newOutputStream(xlsx.toPath())) {
                workbook.write(out);
            }
        }
        // The converted- files in the temp directory before both runs; equality afterwards means
        // the xlsx run left none behind.
        Set<String> tempCsvsBefore = tempCsvs();

        List<String> csvRequests = requests(run(csv, stubPort));
        List<String> xlsxRequests = requests(run(xlsx, stubPort));

        // Only R12 and R13 are sent; the row without an id sends nothing.
        assertEquals(2, csvRequests.size());
        assertEquals(csvRequests, xlsxRequests);
        assertEquals(logRows(csv), logRows(xlsx));
        assertEquals(tempCsvsBefore, tempCsvs());
    }

    private static int startStub(String clientSecret, List<String> lines) throws Exception {
        // The stub runs as a single-file source program in a new JVM with this JVM's java binary
        // and class path, so its Jackson imports resolve; the path is relative to the working
        // directory, and port 0 lets the system pick a free port.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stubs/AprimoStub.java", "0", "YOUR_CLIENT_ID", clientSecret, "1"));
        // The only record ids the stub accepts; any other gets 404.
        for (int i = 1; i <= 13; i++) command.add("R" + i);
        Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        stubs.add(stub);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), UTF_8));
        // Read on this thread so the port is known before returning; this blocks until the stub
        // prints its listening line, and any other first line fails the parse.
        String first = reader.readLine();
        // A daemon thread drains the rest so the pipe never fills and the JVM can exit without
        // waiting for it.
        Thread reading = new Thread(() -> reader.lines().forEach(lines::add));
        reading.setDaemon(true);
        reading.start();
        return Integer.parseInt(first.substring("listening on ".length()));
    }

    private static String run(File input, int port) throws Exception {
        // Set on every call, since the credentials test points them at its own stub and later
        // tests must not keep that port.
        System.setProperty("aprimo.tokenUrl", "http://127.0.0.1:" + port + "/login/connect/token");
        System.setProperty("aprimo.recordUrl", "http://127.0.0.1:" + port + "/api/core/record/");
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(captured, true, UTF_8);
        System.setIn(new ByteArrayInputStream((input.getPath() + "\n").getBytes(UTF_8)));
        System.setOut(capture);
        System.setErr(capture);
        try {
            AssetMigrationBatch.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
            out.print(captured.toString(UTF_8));
        }
        return captured.toString(UTF_8);
    }

    private File write(String name, String content) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content).toFile();
    }

    // The stand-in's last line for the record, waiting for its output to arrive.
    private static String stubLine(String recordId) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart (about 5 s), because the reader thread may add the
        // stub's line after main returns; scanning from the end returns the latest update, and
        // null means it never came.
        for (int tries = 0; tries < 50; tries++, Thread.sleep(100)) {
            for (int i = stubLines.size() - 1; i >= 0; i--) {
                if (stubLines.get(i).startsWith(recordId + " ")) return stubLines.get(i);
            }
        }
        return null;
    }

    private static List<String> requests(String output) {
        // Sorting makes the comparison independent of the order in which records were sent.
        return output.lines().filter(line -> line.startsWith("Final Update JSON")).sorted().collect(Collectors.toList());
    }

    // The rows of the log beside the input, sorted, the header last.
    private static List<String> logRows(File input) throws Exception {
        File[] logs = input.getParentFile().listFiles((d, name) -> name.startsWith("MigrationLog_"));
        assertEquals(1, logs.length);
        List<String> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(logs[0])) {
            for (Row row : workbook.getSheetAt(0)) {
                // getStringCellValue throws on numeric cells, so every log cell must be text;
                // ExcelLogger always creates all three cells.
                rows.add(row.getCell(0).getStringCellValue() + " | " + row.getCell(1).getStringCellValue() + " | " + row.getCell(2).getStringCellValue());
            }
        }
        rows.sort(null);
        return rows;
    }

    private static Set<String> tempCsvs() {
        // Only names starting with converted- are kept; comparing the sets before and after shows
        // any file a run left behind.
        return new HashSet<>(Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list((d, name) -> name.startsWith("converted-"))));
    }
}
