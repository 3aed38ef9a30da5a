/*
 * Checks that FileRotationHandler writes a published record to the log named by its prefix and
 * today's yyyyMMdd date. On that publish it also moves an earlier log with the same prefix into a
 * zip archive named for today and deletes the original. The test seeds a temporary directory with
 * one earlier day log, publishes one record, then reads the day log and opens the archive.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileRotationHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsGoToTheDayLogAndOlderLogsIntoAnArchive() throws Exception {
        File directory = folder.getRoot();
        File oldLog = new File(directory, "Test-20200101.log");
        Files.write(oldLog.toPath(), "old day\n".getBytes(StandardCharsets.UTF_8));
        oldLog.setLastModified(1577836800000L);
        FileRotationHandler handler = new FileRotationHandler(directory.getPath(), "Test-", null);
        handler.setRetainFileCount(1);

        handler.publish(new LogRecord(Level.INFO, "card inserted"));

        // The expected names use the same Timestamp formatter as the handler's day, so the test
        // holds on whatever day it runs.
        String today = new Timestamp().format("yyyyMMdd");
        String log = new String(Files.readAllBytes(new File(directory, "Test-" + today + ".log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("card inserted"));
        assertFalse(oldLog.exists());
        try (ZipFile archive = new ZipFile(new File(directory, "Test-" + today + ".zip"))) {
            assertEquals(1, archive.size());
            assertTrue(archive.getEntry("Test-20200101.log") != null);
        }
    }
}
