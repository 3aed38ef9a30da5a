/*
 * Writes log records to one file per calendar day in a directory and moves older day files into
 * zip archives. publish compares the current date with rotationSchedule; when the date changes, it
 * closes the current FileHandler and marks that a start message is due. openFileHandler then opens
 * prefix plus yyyyMMdd plus .log in append mode, and pruneLogFiles archives the oldest .log files
 * beyond retainFileCount. archive merges each such file into the newest zip while that zip holds
 * fewer than maxEntries entries, otherwise starts a new zip, and trims old zips to
 * retainArchiveCount. The public entry points are synchronized on the handler, so the protected
 * helpers run under that lock when called from them.
 */
package app.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Log handler class that rotates files daily. The file prefix is controlled by the <b>prefix</b> property of this
 * handler in the logger configuration file. The maximum number of entries in compressed log archives may be
 * controlled programatically.
 */
public class FileRotationHandler extends Handler {

    private File directory = null;
    private FileHandler fileHandler = null;
    /**
     * Day of the file being written; it stays null until the first publish, and openFileHandler
     * and archive both build yyyyMMdd names from it, so publish must have set it first.
     */
    private Timestamp rotationSchedule = null;
    private String prefix;
    /**
     * Number of newest .log files left unarchived; the constructor and the setter keep it at 1 or
     * more.
     */
    private int retainFileCount = 7;
    /**
     * Entry limit for merging into the newest zip; 0 makes archive delete every zip.
     */
    private int maxEntries = 30;
    /**
     * Number of zip files kept after archiving; 0 also makes archive delete every zip.
     */
    private int retainArchiveCount = 3;
    private String startMessage = null;
    /**
     * Set on a date change so that the next opened file starts with startMessage as an INFO
     * record; the first file opened in a run gets no start record.
     */
    private boolean needsStartRecord = false;

    @Override
    public synchronized void close() {
        closeFileHandler();
    }

    @Override
    public synchronized void flush() { if (fileHandler != null) fileHandler.flush(); }

    /**
     * A non-null argument wins over the logging configuration property, and the property wins over
     * the built-in default.
     */
    public FileRotationHandler(String directory, String prefix, Formatter formatter)
        throws IOException, ClassNotFoundException {
        LogManager manager = LogManager.getLogManager();

        // An unparsable level value makes Level.parse throw IllegalArgumentException.
        String level = manager.getProperty("com.six.timapi.FileRotationHandler.level");
        if (level == null) setLevel(Level.ALL);
        else setLevel(Level.parse(level));

        if (prefix == null) prefix = manager.getProperty("com.six.timapi.FileRotationHandler.prefix");
        if (prefix == null) prefix = "TimApi-";
        this.prefix = prefix;

        // A configured count below 1 is raised to 1, e.g. 0 becomes 1; a non-numeric value throws
        // NumberFormatException.
        String retainFileCount = manager.getProperty("com.six.timapi.FileRotationHandler.retainFileCount");
        if (retainFileCount == null) this.retainFileCount = 7;
        else this.retainFileCount = Math.max(Integer.parseInt(retainFileCount), 1);

        String formatterName = manager.getProperty("com.six.timapi.FileRotationHandler.formatter");
        if (formatter != null) setFormatter(formatter);
        else if (formatterName == null) setFormatter(new SimpleFormatter());
        else {
            try {
                // The configured class needs a public no-argument constructor; any failure to
                // load, build or cast it is reported as ClassNotFoundException.
                setFormatter((Formatter) Class.forName(formatterName).newInstance());
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new ClassNotFoundException("Can not instanciate class " + formatterName);
            }
        }

        if (directory == null) directory = manager.getProperty("com.six.timapi.FileRotationHandler.directory");
        if (directory == null) directory = System.getProperty("user.dir");
        this.directory = new File(directory);

        // A missing directory is created together with its parents; if that fails, construction
        // fails with IOException.
        if (!this.directory.isDirectory()) {
            if (!this.directory.mkdirs())
                throw new IOException("Can not create directory '" + this.directory + "'");
        }
    }

    /**
     * Adds dayLog to a zip that is written to a temporary file first and takes an archive name
     * only after its streams are finished, so a half-written zip never carries an archive name.
     */
    protected void archive(File dayLog) throws IOException {
        File[] archives =
            directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(prefix) && name.endsWith(".zip");
                }
            });

        // With either limit at 0 no archive is kept: every zip is deleted and dayLog is not
        // stored, while pruneLogFiles still deletes dayLog afterwards.
        if (maxEntries == 0 || retainArchiveCount == 0) {
            for (File archive : archives)
                archive.delete();

            return;
        }

        // Sort by creation time descending.
        Arrays.sort(archives, new Comparator() {
            public int compareByCreationTime(File first, File second) {
                try {
                    return
                        Files.readAttributes(second.toPath(), BasicFileAttributes.class).
                        creationTime().compareTo(Files.readAttributes(first.toPath(), BasicFileAttributes.
                                                                      class).creationTime());
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByCreationTime((File) o1, (File) o2);
            }
        });

        // Try to merge last archived log file.
        File temporary = new File(directory, "_timapilog.zip.temporary");
        // Removes a leftover temporary file before writing a new one.
        if (temporary.exists())
            temporary.delete();

        FileOutputStream outputStream = null;
        ZipOutputStream outputZipStream = null;
        ZipFile zipFile = null;
        IOException ioex = null;

        try {
            outputStream = new FileOutputStream(temporary);
            outputZipStream = new ZipOutputStream(outputStream);
            outputZipStream.setLevel(9);

            boolean merge = false;
            File archive = null;
            byte[] buffer = new byte[1024];

            if (archives.length > 0) {
                archive = archives[0];
                try {
                    zipFile = new ZipFile(archive);
                    // Merges only while the newest zip has room for one more entry: with
                    // maxEntries 30, a zip of 29 entries becomes one of 30, while a zip of 30 is
                    // left alone and a new zip is started.
                    merge = zipFile.size() < maxEntries;

                    if (merge) {
                        // Copy archived stuff.
                        Enumeration<? extends ZipEntry> entries = zipFile.entries();

                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();

                            // Reusing each ZipEntry keeps its name and time fields in the copy.
                            outputZipStream.putNextEntry(entry);

                            InputStream stream = zipFile.getInputStream(entry);
                            int len;

                            while ((len = stream.read(buffer, 0, buffer.length)) != -1)
                                outputZipStream.write(buffer, 0, len);

                            outputZipStream.closeEntry();
                        }
                    }

                    zipFile.close();
                    zipFile = null;

                } catch (IOException ex) {
                    ioex = ex;
                }
            }

            // A read failure on the newest zip is rethrown after closing it, which makes
            // pruneLogFiles stop archiving.
            if (ioex != null) {
                if (zipFile != null)
                    zipFile.close();
                throw ioex;
            }

            // Copy the day log file.
            BasicFileAttributes attributes = Files.readAttributes(dayLog.toPath(), BasicFileAttributes.class);
            ZipEntry entry = new ZipEntry(dayLog.getName());

            // Copies the day file's timestamps onto its entry.
            entry.setCreationTime(attributes.creationTime());
            entry.setLastModifiedTime(attributes.lastModifiedTime());
            entry.setLastAccessTime(attributes.lastAccessTime());

            outputZipStream.putNextEntry(entry);

            {
                FileInputStream inputStream = new FileInputStream(dayLog);
                int len;

                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1)
                    outputZipStream.write(buffer, 0, len);

                inputStream.close();
            }

            outputZipStream.closeEntry();
            outputZipStream.finish();
            outputZipStream.close();
            outputZipStream = null;

            outputStream.flush();
            outputStream.close();
            outputStream = null;

            // The merged content now lives in the temporary file, so the old newest zip is removed
            // before the temporary file takes its name.
            if (merge)
                archives[0].delete();

            // Delete elder archive, if any.
            for (int i = (merge ? retainArchiveCount : (retainArchiveCount - 1)); i < archives.length; ++i)
                archives[i].delete();

            File toBeCreated = null;

            if (merge) {
                toBeCreated = archive;
            }

            // A merge reuses the name of the old newest zip; a new zip is named after
            // rotationSchedule, which is the current day and not the day of dayLog.
            if (!temporary.renameTo(toBeCreated != null ?
                                    toBeCreated:
                                    new File(directory, prefix + rotationSchedule.format("yyyyMMdd") + ".zip"))) {
                throw new IOException("Failed renaming log file");
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Streams still open at this point mean an exception occurred; after a successful
            // rename the temporary file no longer exists, so the final delete does nothing.
            if (outputZipStream != null) {
                outputZipStream.finish();
                outputZipStream.close();
            }

            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }

            if (temporary.exists())
                temporary.delete();
        }
    }

    /**
     * Flushes and closes the current FileHandler, if there is one, and clears it so that publish
     * opens a new one; with no handler it does nothing.
     */
    protected void closeFileHandler() {
        if (fileHandler == null)
            return;

        fileHandler.flush();
        fileHandler.close();
        fileHandler = null;
    }

    /**
     * Opens the file for rotationSchedule's day in append mode, so records from earlier calls on
     * the same day are kept, and gives it this handler's encoding, error manager, filter,
     * formatter and level.
     */
    protected void openFileHandler() throws IOException {
        closeFileHandler();

        File file = new File(directory, prefix + rotationSchedule.format("yyyyMMdd") + ".log");

        fileHandler = new FileHandler(file.getAbsolutePath(), true);
        fileHandler.setEncoding(getEncoding());
        fileHandler.setErrorManager(getErrorManager());
        fileHandler.setFilter(getFilter());
        fileHandler.setFormatter(getFormatter());
        fileHandler.setLevel(getLevel());

        // The flag is cleared before publishing, so the start record is written once per rotation.
        if (needsStartRecord) {
            needsStartRecord = false;
            fileHandler.publish(new LogRecord(Level.INFO, startMessage));
        }
    }

    /**
     * Keeps the retainFileCount newest .log files with the prefix, then archives and deletes the
     * rest, starting with the newest of the excess; with 7 kept and 10 present, indices 7, 8 and 9
     * go.
     */
    protected void pruneLogFiles() {
        File[] files =
            directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(prefix) && name.endsWith(".log");
                }
            });

        if (files.length <= retainFileCount)
            return;

        // Sort by creation time descending.
        Arrays.sort(files, new Comparator() {
            public int compareByCreationTime(File first, File second) {
                try {
                    return
                        Files.readAttributes(second.toPath(), BasicFileAttributes.class).
                        creationTime().compareTo(Files.readAttributes(first.toPath(),  BasicFileAttributes.class).
                                                 creationTime());
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByCreationTime((File) o1, (File) o2);
            }
        });

        for (int i = retainFileCount; i < files.length; ++i) {
            try {
                // A file is deleted only after archive returns; the first IOException stops the
                // loop and leaves that file and all older ones for a later call.
                archive(files[i]);
                files[i].delete();
            } catch (IOException ex) {
                break;
            }
        }
    }

    public synchronized void setMaxEntries(int maxEntries) {
        // 0 is allowed and turns off archives; see archive.
        if (maxEntries < 0) throw new IllegalArgumentException();
        this.maxEntries = maxEntries;
    }

    public synchronized void setStartMessage(String message) {
        this.startMessage = message;
    }

    public synchronized void setRetainArchiveCount(int count) {
        if (count < 0) throw new IllegalArgumentException();
        this.retainArchiveCount = count;
    }

    public synchronized void setRetainFileCount(int count) {
        // Matches the constructor's lower bound of 1.
        if (count < 1) throw new IllegalArgumentException("count is less than 1");
        this.retainFileCount = count;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        Timestamp now;

        // The first call only records the current day; rotation begins at the next date change.
        if (rotationSchedule != null) {
            now = new Timestamp();

            // Compares only year, month and day, so a new file starts with the first record of a
            // new date.
            if (
                now.getYear() != rotationSchedule.getYear() ||
                now.getMonth() != rotationSchedule.getMonth() ||
                now.getDay() != rotationSchedule.getDay()) {

                // Rotate now.
                closeFileHandler();
                rotationSchedule = now;
                needsStartRecord = true;
            }
        } else {
            rotationSchedule = new Timestamp();
        }

        if (fileHandler == null) {
            try {
                openFileHandler();
            } catch (java.lang.SecurityException | IOException ex) {
                ex.printStackTrace();
                closeFileHandler();
                return;
            }

            // Keep the recent files only. Archive the rest of them.
            pruneLogFiles();
        }

        fileHandler.publish(record);
        closeFileHandler();
    }

}
