package com.cydaza.board;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in board, not the handheld: the device nodes that stubs/board.c serves from the folder
 * BOARD_DIR (misc pin files, links to ttys), the printer's state files on the test JVM's own
 * /sys/class (stubs/jvm/bin/java), and serial modules on socat pty pairs.
 */
public class Board {
    public static final String PRINTER_BUSY = "printer_busy";
    public static final String PRINTER_STATUS = "printer_status";
    public static final String PRINTER_PAPER = "printer_pape_status";

    public static File node(String devPath) {
        return new File(System.getenv("BOARD_DIR"), devPath);
    }

    /** A fresh, empty pin file for a misc node: every pin reads low, CTS ready. */
    public static File pins(String devPath) throws IOException {
        File file = node(devPath);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    public static int pin(File pins, int pin) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(pins, "r")) {
            return pin < file.length() ? readAt(file, pin) : 0;
        }
    }

    public static void setPin(File pins, int pin, int level) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(pins, "rw")) {
            file.seek(pin);
            file.write(level);
        }
    }

    /** The printer's state files, idle: not busy (1), not printing (0), paper in (0). */
    public static void printerStates() throws IOException {
        setPrinterState(PRINTER_BUSY, '1');
        setPrinterState(PRINTER_STATUS, '0');
        setPrinterState(PRINTER_PAPER, '0');
    }

    public static void setPrinterState(String name, char state) throws IOException {
        File file = new File("/sys/class/switch/" + name + "/state");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(state);
        }
    }

    private static int readAt(RandomAccessFile file, int pin) throws IOException {
        file.seek(pin);
        return file.read();
    }

    /** The module's side: answers what it has received, returning how many bytes it used (0: wait for more). */
    public interface Module {
        int answer(byte[] data, int length, OutputStream toDevice) throws IOException;
    }

    /**
     * A linked pair of ttys made by socat: the driver opens {@link #path}, the module's side reads
     * and answers on the other end.
     */
    public static class TtyPair implements AutoCloseable {
        public final String path;
        private final Process mSocat;
        private final InputStream mHeld;
        private final InputStream mIn;
        private final OutputStream mOut;
        private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
        private volatile Module mModule = (data, length, out) -> length;

        public TtyPair() throws IOException, InterruptedException {
            File dir = Files.createTempDirectory("tty").toFile();
            path = new File(dir, "A").getPath();
            String moduleEnd = new File(dir, "B").getPath();
            mSocat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + path,
                    "pty,raw,echo=0,link=" + moduleEnd).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "socat.log")).start();
            for (int i = 0; i < 100 && !(new File(path).exists() && new File(moduleEnd).exists()); i++) {
                Thread.sleep(20);
            }
            // kept open so that socat goes on when the driver closes and opens its end again
            mHeld = new FileInputStream(path);
            mIn = new FileInputStream(moduleEnd);
            mOut = new FileOutputStream(moduleEnd);
            Thread reader = new Thread(this::serve, "module " + path);
            reader.setDaemon(true);
            reader.start();
        }

        /** Links a /dev node of the board to the driver's end. */
        public TtyPair linkAs(String devPath) throws IOException {
            File node = node(devPath);
            node.getParentFile().mkdirs();
            node.delete();
            Files.createSymbolicLink(node.toPath(), new File(path).toPath());
            return this;
        }

        public TtyPair answerWith(Module module) {
            mModule = module;
            return this;
        }

        /** Everything the module has received so far. */
        public byte[] received() {
            synchronized (mReceived) {
                return mReceived.toByteArray();
            }
        }

        public void clearReceived() {
            synchronized (mReceived) {
                mReceived.reset();
            }
        }

        /** Sends bytes to the driver unasked. */
        public void send(byte[] data) throws IOException {
            mOut.write(data);
            mOut.flush();
        }

        private void serve() {
            byte[] pending = new byte[0];
            byte[] buf = new byte[4096];
            try {
                int len;
                while ((len = mIn.read(buf)) > 0) {
                    synchronized (mReceived) {
                        mReceived.write(buf, 0, len);
                    }
                    pending = Arrays.copyOf(pending, pending.length + len);
                    System.arraycopy(buf, 0, pending, pending.length - len, len);
                    int used;
                    while (pending.length > 0 && (used = mModule.answer(pending, pending.length, mOut)) > 0) {
                        pending = Arrays.copyOfRange(pending, used, pending.length);
                    }
                    mOut.flush();
                }
            } catch (IOException closed) {
                // socat has ended
            }
        }

        @Override
        public void close() throws IOException {
            mSocat.destroy();
            mHeld.close();
            mIn.close();
            mOut.close();
        }
    }
}
