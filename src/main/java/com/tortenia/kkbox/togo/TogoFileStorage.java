/*
 * Finds a usable root on the device file system, keeps a fixed data directory under it, and opens
 * files there for plain or encrypted reading and writing, plus an appended log file. initStorage
 * must succeed first: openFile and openLogFc fail while rootUrl is null or accessDenied is set.
 * The open methods share currentFc and close it in a finally block, while the stream they produce
 * goes to dataIn or dataOut, which closeAll closes. The quiet flag, set only during shutdown,
 * silences error reports and makes the open paths return failure. The XML handlers are created on
 * first request and reused.
 */
package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.DeviceProfile;
import com.tortenia.kkbox.ui.KKMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import unnamed.CommonXmlHandler;
import unnamed.DecryptingInputStream;
import unnamed.EncryptingOutputStream;
import unnamed.Exportable;
import unnamed.XmlHandler;

public final class TogoFileStorage implements TogoConstants, Exportable {

    /**
     * True only when initStorage had to create the data directory.
     */
    private static boolean dirCreated;
    private static boolean quiet;
    /**
     * Once set, openFile and openLogFc refuse every request; nothing in this class clears it.
     */
    private static boolean accessDenied;

    /**
     * Relative file names are appended to this URL directly, so it is the directory URL as
     * returned by getURL.
     */
    private static String rootUrl;
    /**
     * Replaced by every open, probe and scan, so these calls must not run interleaved.
     */
    private static FileConnection currentFc;
    private static FileConnection logFc;

    private static OutputStream dataOut;
    private static OutputStream logOut;
    private static InputStream dataIn;
    private static OutputStreamWriter logWriter;

    private static XmlHandler playlistHandler;
    private static XmlHandler licenseHandler;
    private static XmlHandler configHandler;
    private static XmlHandler meteringHandler;

    protected static boolean isAccessDenied() {
        return accessDenied;
    }

    // Returns true if a responsive file connection was found at `path`.
    // Side effect: sets currentFc to the opened connection (left open on success).
    private static boolean probeRoot(String path) {
        try {
            long t0 = System.currentTimeMillis();
            currentFc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            // On a missing path this returns false with currentFc still open; each caller closes
            // it afterwards.
            if (!currentFc.exists()) {
                return false;
            }
            // An open slower than 500 ms is handled like a SecurityException: the permission
            // message is shown and accessDenied is set.
            if (System.currentTimeMillis() - t0 > 500) {
                String msg = "\u8acb\u5c07\u8b80\u53d6\u53ca\u5beb\u5165\u4f7f\u7528\u8005\u8cc7\u6599\u7684\u6b0a\u9650\u8a2d\u70ba\u6c38\u9060\u5141\u8a31\uff0c\u8a73\u7d30\u8a2d\u5b9a\u8acb\u53c3\u8003 FAQ\u3002";
                KKMIDlet.loadItem(6, msg);
                accessDenied = true;
                return false;
            }
            return true;
        } catch (SecurityException e) {
            String msg = "\u8acb\u5c07\u8b80\u53d6\u53ca\u5beb\u5165\u4f7f\u7528\u8005\u8cc7\u6599\u7684\u6b0a\u9650\u8a2d\u70ba\u6c38\u9060\u5141\u8a31\uff0c\u8a73\u7d30\u8a2d\u5b9a\u8acb\u53c3\u8003 FAQ\u3002";
            KKMIDlet.loadItem(6, msg);
            accessDenied = true;
            return false;
        } catch (ConnectionNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (Exception e) {
            if (!quiet) {
                KKMIDlet.showError(new StringBuffer().append("<error> scanRoot(").append(path).append("): ").append(e).toString());
            }
            return false;
        }
    }

    /**
     * Returns true at once when rootUrl is already known, so repeat calls do no file-system work.
     */
    protected static boolean initStorage() {
        if (rootUrl != null) {
            return true;
        }
        dirCreated = false;
        String platform = System.getProperty("microedition.platform");
        // When the platform property is present and lacks the checked vendor string, any
        // permission answer other than 1 for read or write stops initialization before any root is
        // opened.
        if (platform != null && platform.indexOf("Nokia") < 0) {
            int readPerm = KKMIDlet.hasPermission("javax.microedition.io.Connector.file.read");
            int writePerm = KKMIDlet.hasPermission("javax.microedition.io.Connector.file.write");
            if (readPerm != 1 || writePerm != 1) {
                String msg = "\u8acb\u5c07\u8b80\u53d6\u53ca\u5beb\u5165\u4f7f\u7528\u8005\u8cc7\u6599\u7684\u6b0a\u9650\u8a2d\u70ba\u6c38\u9060\u5141\u8a31\uff0c\u8a73\u7d30\u8a2d\u5b9a\u8acb\u53c3\u8003 FAQ\u3002";
                KKMIDlet.loadItem(6, msg);
                accessDenied = true;
                return false;
            }
        }

        // Root order: the memory-card property, then either the root with the most free space or
        // the first cardRoots entry that probes.
        String root = System.getProperty("fileconn.dir.memorycard");
        if (root == null) {
            if (DeviceProfile.useLargestRoot) {
                root = findLargestRoot();
            } else {
                for (int i = 0; i < TogoConstants.cardRoots.length; i++) {
                    String candidate = new StringBuffer().append("file:///").append(TogoConstants.cardRoots[i]).toString();
                    boolean found = probeRoot(candidate);
                    // Each probe's connection is closed whether or not it matched, so the chosen
                    // root is opened again in the probe below.
                    closeConnection(currentFc);
                    if (found) {
                        root = candidate;
                        break;
                    }
                }
            }
        }
        if (root == null) {
            return false;
        }

        try {
            if (!probeRoot(root)) {
                closeConnection(currentFc);
                return false;
            }
            // Look for an existing KKBOX2GO entry under the root; create the directory otherwise.
            String expected = "KKBOX2GO";
            // Lists only entries matching the directory name, without hidden ones, and moves the
            // connection onto the first matching entry that exists.
            Enumeration entries = currentFc.list(expected, false);
            boolean found = false;
            while (entries.hasMoreElements()) {
                String name = (String) entries.nextElement();
                currentFc.setFileConnection(name);
                if (currentFc.exists()) {
                    rootUrl = currentFc.getURL();
                    found = true;
                    break;
                }
            }
            if (!found) {
                closeConnection(currentFc);
                // The trailing slash makes the URL a directory, so mkdir runs only when that
                // directory does not exist yet.
                currentFc = (FileConnection) Connector.open(new StringBuffer().append(root).append(expected).append("/").toString(), Connector.READ_WRITE);
                if (!currentFc.exists()) {
                    currentFc.mkdir();
                    dirCreated = true;
                }
                rootUrl = currentFc.getURL();
                found = true;
            }
            return found;
        } catch (SecurityException e) {
            String msg = "\u8acb\u5c07\u8b80\u53d6\u53ca\u5beb\u5165\u4f7f\u7528\u8005\u8cc7\u6599\u7684\u6b0a\u9650\u8a2d\u70ba\u6c38\u9060\u5141\u8a31\uff0c\u8a73\u7d30\u8a2d\u5b9a\u8acb\u53c3\u8003 FAQ\u3002";
            KKMIDlet.loadItem(6, msg);
            accessDenied = true;
            return false;
        } catch (Exception e) {
            if (!quiet) {
                KKMIDlet.showError(new StringBuffer().append("<error> scanRoot(").append(root).append("): ").append(e).toString());
            }
            return false;
        } finally {
            // Runs on every path, including success; only the URL string in rootUrl outlives the
            // call.
            closeConnection(currentFc);
        }
    }

    /**
     * Picks the root with strictly more available space than any earlier one; for roots with 10 MB
     * and 50 MB free the 50 MB root wins, ties keep the first, and roots reporting 0 are never
     * chosen. Returns null when no root qualifies.
     */
    private static String findLargestRoot() {
        Enumeration roots = FileSystemRegistry.listRoots();
        long maxSize = 0L;
        String target = null;
        while (roots.hasMoreElements()) {
            String name = (String) roots.nextElement();
            String url = new StringBuffer().append("file:///").append(name).toString();
            try {
                currentFc = (FileConnection) Connector.open(url, Connector.READ);
                long available = currentFc.availableSize();
                if (maxSize < available) {
                    maxSize = available;
                    target = url;
                }
            } catch (SecurityException e) {
                KKMIDlet.showError("\u7531\u65bc\u62d2\u7d55\u8b80\u53d6\uff0c\u56e0\u6b64\u7121\u6cd5\u8b80\u53d6\u5167\u5bb9!");
                accessDenied = true;
            } catch (Exception e) {
                if (!quiet) {
                    KKMIDlet.showError(new StringBuffer().append("<error> scanRoot(").append(target).append("): ").append(e).toString());
                }
            } finally {
                closeConnection(currentFc);
            }
        }
        return target;
    }

    public static boolean isDirCreated() {
        return dirCreated;
    }

    /**
     * The level argument is not used; each entry is two spaces, the timestamp, the message and a
     * newline, flushed at once. A failed write closes the log, and the next call tries to open it
     * again.
     */
    public static void log(int level, String message) {
        String prefix = KKTogoApp.getLogTimestamp();

        OutputStreamWriter writer = getLogWriter();
        if (writer == null) {
            return;
        }
        try {
            // Always a single indentation step, whatever the level
            for (int i = 0; i < 1; i++) {
                writer.write("  ");
            }
            writer.write(prefix);
            writer.write(new StringBuffer().append(message).append("\n").toString());
            writer.flush();
        } catch (SecurityException e) {
            KKMIDlet.showError("\u7531\u65bc\u62d2\u7d55\u8b80\u53d6\uff0c\u56e0\u6b64\u7121\u6cd5\u8b80\u53d6\u5167\u5bb9!");
            closeLog();
        } catch (Exception e) {
            closeLog();
            if (!quiet) {
                KKMIDlet.showError(new StringBuffer().append("<error> log failed: ").append(e).toString());
            }
        }
    }

    private static boolean openLogFc() {
        if (rootUrl == null || accessDenied) {
            return false;
        }
        String logUrl = new StringBuffer().append(rootUrl).append("KKBOX_Togo.log").toString();
        try {
            // Checked before opening, so during shutdown no log connection is created.
            if (quiet) {
                return false;
            }
            logFc = (FileConnection) Connector.open(logUrl, Connector.READ_WRITE);
            return true;
        } catch (SecurityException e) {
            closeLog();
            KKMIDlet.showError("\u7531\u65bc\u62d2\u7d55\u8b80\u53d6\uff0c\u56e0\u6b64\u7121\u6cd5\u8b80\u53d6\u5167\u5bb9!");
            accessDenied = true;
            return false;
        } catch (Exception e) {
            if (!quiet) {
                KKMIDlet.showError(new StringBuffer().append("<error> buildLogFC(").append(logUrl).append("): ").append(e).toString());
            }
            closeLog();
            return false;
        }
    }

    private static boolean openLogStream() {
        if (!openLogFc()) {
            return false;
        }
        try {
            if (!logFc.exists()) {
                logFc.create();
            }
            long size = logFc.fileSize();
            // Opening at the current file size appends to an existing log rather than overwriting
            // it.
            logOut = logFc.openOutputStream(size);
            return true;
        } catch (Exception e) {
            closeLog();
            if (!quiet) {
                KKMIDlet.showError(new StringBuffer().append("<error> open log file failed: ").append(e).toString());
            }
            return false;
        }
    }

    /**
     * The writer is created once and reused; a BOM is written each time a new writer is created,
     * including when appending to an existing log.
     */
    private static OutputStreamWriter getLogWriter() {
        if (logWriter != null) {
            return logWriter;
        }
        if (!openLogStream()) {
            return null;
        }
        try {
            if (logOut == null) {
                return null;
            }
            logOut.write(Exportable.UTF8_BOM);
            logWriter = new OutputStreamWriter(logOut, "UTF-8");
        } catch (Exception e) {
            if (!quiet) {
                KKMIDlet.showError(new StringBuffer().append("<error> getLogWriter(").append(currentFc.getURL()).append("): ").append(e).toString());
            }
            closeLog();
        }
        return logWriter;
    }

    /**
     * Each getter below creates its handler on first use and returns the same instance afterwards,
     * so parses of one kind share one handler.
     */
    protected static XmlHandler getPlaylistHandler() {
        if (playlistHandler == null) {
            playlistHandler = new CommonXmlHandler();
        }
        return playlistHandler;
    }

    protected static XmlHandler getMeteringHandler() {
        if (meteringHandler == null) {
            meteringHandler = new MeteringXmlHandler();
        }
        return meteringHandler;
    }

    protected static XmlHandler getJSource() {
        if (licenseHandler == null) {
            licenseHandler = new LicenseParser();
        }
        return licenseHandler;
    }

    protected static XmlHandler getAsSource() {
        if (configHandler == null) {
            configHandler = new ConfigParser();
        }
        return configHandler;
    }

    /**
     * Close failures are reported through log, which writes to the log file.
     */
    private static void closeConnection(FileConnection fc) {
        try {
            if (fc != null) {
                fc.close();
            }
        } catch (IOException e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> closeFC()").append(e).toString());
            }
        }
    }

    private static void closeOutputStream(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> closeOS()").append(e).toString());
            }
        }
    }

    public static void closeInputStream(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> closeIS()").append(e).toString());
            }
        }
    }

    /**
     * Only logWriter is reset to null, and getLogWriter decides whether to reopen by that field
     * alone.
     */
    protected static void closeLog() {
        closeConnection(logFc);
        closeOutputStream(logOut);
        try {
            if (logWriter != null) {
                logWriter.close();
                logWriter = null;
            }
        } catch (IOException e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> closeLogWriter()").append(e).toString());
            }
        }
    }

    /**
     * Closes the shared connection and data streams but leaves the fields set and the log open.
     */
    public static void closeAll() {
        closeConnection(currentFc);
        closeInputStream(dataIn);
        closeOutputStream(dataOut);
    }

    /**
     * quiet stays set while closing so close failures are neither shown nor logged, and is cleared
     * afterwards.
     */
    protected static void shutdown() {
        quiet = true;
        closeAll();
        quiet = false;
    }

    /**
     * On success currentFc holds the open connection, which the caller must close.
     */
    private static boolean openFile(String relPath) {
        if (rootUrl == null || accessDenied) {
            return false;
        }
        String url = new StringBuffer().append(rootUrl).append(relPath).toString();
        try {
            if (quiet) {
                return false;
            }
            currentFc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            return true;
        } catch (SecurityException e) {
            closeConnection(currentFc);
            KKMIDlet.showError("\u7531\u65bc\u62d2\u7d55\u8b80\u53d6\uff0c\u56e0\u6b64\u7121\u6cd5\u8b80\u53d6\u5167\u5bb9!");
            accessDenied = true;
            return false;
        } catch (Exception e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> buildFC(").append(url).append("): ").append(e).toString());
            }
            closeConnection(currentFc);
            return false;
        }
    }

    /**
     * On success the stream is left in dataIn; when decryption is requested without a key the raw
     * stream is closed and false returned.
     */
    private static boolean loadInput(String relPath, boolean decrypt, byte[] key) {
        if (!openFile(relPath)) {
            return false;
        }
        try {
            if (!currentFc.exists()) {
                return false;
            }
            if (quiet) {
                return false;
            }
            dataIn = currentFc.openInputStream();
            if (!decrypt) {
                return true;
            }
            if (key != null && !quiet) {
                dataIn = new DecryptingInputStream(dataIn, key);
                return true;
            }
            closeInputStream(dataIn);
            return false;
        } catch (IOException e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> buildIS(").append(currentFc.getURL()).append("): ").append(e).toString());
            }
            closeInputStream(dataIn);
            return false;
        } finally {
            // Runs on success too, so only the stream in dataIn remains open.
            closeConnection(currentFc);
        }
    }

    /**
     * Works like loadInput but returns the stream instead of storing it in dataIn, so closeAll
     * does not close it and the caller must.
     */
    private static InputStream openDecodedInput(String relPath, boolean decrypt, byte[] key) {
        if (!openFile(relPath)) {
            return null;
        }
        InputStream stream = null;
        try {
            if (!currentFc.exists()) {
                return null;
            }
            if (quiet) {
                return null;
            }
            stream = currentFc.openInputStream();
            if (!decrypt) {
                return stream;
            }
            if (key != null && !quiet) {
                return new DecryptingInputStream(stream, key);
            }
            closeInputStream(stream);
            return null;
        } catch (IOException e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> buildPIS(").append(currentFc.getURL()).append("): ").append(e).toString());
            }
            closeInputStream(stream);
            return null;
        } finally {
            closeConnection(currentFc);
        }
    }

    /**
     * Deletes any existing file and creates it anew, so earlier content is always discarded; the
     * new stream goes to dataOut.
     */
    private static boolean prepareOutput(String relPath) {
        if (!openFile(relPath)) {
            return false;
        }
        try {
            if (currentFc.exists()) {
                currentFc.delete();
            }
            currentFc.create();
            currentFc.setWritable(true);
            // By this point the file has already been recreated empty even though the call then
            // fails.
            if (quiet) {
                return false;
            }
            dataOut = currentFc.openOutputStream();
            return true;
        } catch (IOException e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> buildOS(").append(currentFc.getURL()).append("): ").append(e).toString());
            }
            closeOutputStream(dataOut);
            return false;
        } finally {
            closeConnection(currentFc);
        }
    }

    /**
     * The returned stream is dataIn, so the next loadInput or closeAll affects it.
     */
    protected static InputStream openInput(String relPath, boolean decrypt, byte[] key) {
        if (!loadInput(relPath, decrypt, key)) {
            return null;
        }
        return dataIn;
    }

    public static InputStream openInputFile(String relPath) {
        return openInput(relPath, false, null);
    }

    public static InputStream openDecryptedInput(String relPath, boolean decrypt, byte[] key) {
        return openDecodedInput(relPath, decrypt, key);
    }

    public static OutputStream openOutputFile(String relPath) {
        if (!prepareOutput(relPath)) {
            return null;
        }
        return dataOut;
    }

    /**
     * Returns true also when the file did not exist.
     */
    protected static boolean deleteFile2(String relPath) {
        if (!openFile(relPath)) {
            return false;
        }
        try {
            if (currentFc.exists()) {
                currentFc.delete();
            }
            return true;
        } catch (Exception e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> deleteFile(").append(currentFc.getURL()).append("): ").append(e).toString());
            }
            return false;
        } finally {
            closeConnection(currentFc);
        }
    }

    /**
     * Returns null when the open fails or the file is missing. The buffer is sized from fileSize
     * cast to int and filled by reads until it is full or the stream ends. The stream is its own,
     * so dataIn, which another caller may still read, is left alone.
     */
    protected static byte[] readBytes(String relPath) {
        if (!openFile(relPath)) {
            return null;
        }
        byte[] buf = null;
        InputStream in = null;
        try {
            if (!currentFc.exists()) {
                return buf;
            }
            if (quiet) {
                return null;
            }
            in = currentFc.openInputStream();
            long size = currentFc.fileSize();
            buf = new byte[(int) size];
            int n = 0;
            int r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
            }
        } catch (IOException e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> buildBytes(").append(currentFc.getURL()).append("): ").append(e).toString());
            }
        } finally {
            closeConnection(currentFc);
            closeInputStream(in);
        }
        // After an IOException the buffer allocated so far, possibly partly filled, is returned
        // rather than null.
        return buf;
    }

    /**
     * Streams stack as file, then encryption when encrypt is set (a key is required), then
     * counting. The counter therefore sees unencrypted bytes, including the BOM.
     */
    protected static OutputStreamWriter openWriter(String relPath, boolean encrypt, byte[] key, boolean wrapCounting) {
        if (!prepareOutput(relPath)) {
            return null;
        }
        OutputStreamWriter writer = null;
        try {
            if (encrypt) {
                if (key == null || quiet) {
                    closeOutputStream(dataOut);
                    return null;
                }
                // Example: with encrypt and wrapCounting both set, dataOut becomes a counting
                // stream over an encrypting stream over the file stream.
                dataOut = new EncryptingOutputStream(dataOut, key);
            }
            if (wrapCounting) {
                if (quiet) {
                    closeOutputStream(dataOut);
                    return null;
                }
                dataOut = new CountingOutputStream(dataOut);
            }
            // The BOM goes through the whole stack, so it is encrypted and counted like the text
            // after it.
            dataOut.write(Exportable.UTF8_BOM);
            writer = new OutputStreamWriter(dataOut, "UTF-8");
        } catch (Exception e) {
            if (!quiet) {
                log(1, new StringBuffer().append("<error> getWriter(").append(currentFc.getURL()).append("): ").append(e).toString());
            }
            // On failure the stream is closed and the returned writer stays null.
            closeConnection(currentFc);
            closeOutputStream(dataOut);
        }
        return writer;
    }

    protected static OutputStreamWriter openTextWriter(String relPath) {
        return openWriter(relPath, false, null, false);
    }

    /**
     * Pads only when dataOut is a counting stream, which holds only when the latest openWriter
     * call asked for counting.
     */
    protected static void padLog() {
        if (dataOut instanceof CountingOutputStream) {
            LicenseManager2.writePadding((CountingOutputStream) dataOut);
        }
    }
}
