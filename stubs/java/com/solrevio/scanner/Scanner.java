/*
 * STAND-IN FOR A DEVICE, not part of the app: the ultrasound scanner's gateway, the peer the app
 * receives from. It speaks the scanner's side of the app's GatewayProtocol, written from the app's
 * side of that protocol (com.solrevio.dicomservice.GatewayProtocol), and builds every byte it sends
 * from the files it is given:
 *   - over TCP: listens on loopback (port 9104 by default), reads the app's 32-byte request, sends
 *     one batch and keeps the link open until the app closes it;
 *   - for the USB paths: writes the same batch as a content.dat file.
 * A batch is a 1-byte item count and a 14-byte send date (yyyyMMddHHmmss), then per item a 1-byte
 * type, a 17-byte content date (yyyyMMddHHmmssSSS), a 4-byte little-endian length and the payload.
 * Each file is one item; its type comes from its name, its content date is its modification time:
 *   *.jpg, *.jpeg  type 2, the file's bytes
 *   *.mp4          type 3, the file's bytes
 *   *.measure      type 4, lines "FETUS ITEM VALUE" (fetus 1..4, item EFW in g, FL or HC in cm)
 *                  packed as the 24-byte record: 4 fetuses x (EFW g, FL cm/100, HC cm/100), uint16 LE
 *   *.hospital     type 5, three lines (name, phone, address), each sent as UTF-8 ending in a NUL
 * Run by hand: java com.solrevio.scanner.Scanner [--port N | --usb OUT/content.dat] FILE...
 */
package com.solrevio.scanner;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class Scanner implements Closeable {

    public static final int PORT = 9104;
    /** How long the scanner waits for the app at each step of the exchange. */
    static final int TIMEOUT_MS = 30000;

    private final File[] files;
    private int cutAfter = -1;
    private ServerSocket server;
    private volatile Socket link;
    private Thread peer;
    private volatile byte[] request;

    public Scanner(File... files) {
        this.files = files;
    }

    public Scanner(List<File> files) {
        this(files.toArray(new File[0]));
    }

    /** Sends only the first n bytes of the batch and then closes the link: a scanner that drops out. */
    public Scanner cutAfter(int n) {
        cutAfter = n;
        return this;
    }

    /** The batch built from the files, exactly as the scanner sends it. */
    public byte[] batch() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(files.length);
        out.write(ascii(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), 14));
        for (File file : files) {
            byte[] payload = payload(file);
            out.write(type(file));
            out.write(ascii(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(file.lastModified())), 17));
            for (int i = 0; i < 4; i++) {
                out.write((payload.length >>> (8 * i)) & 0xff);
            }
            out.write(payload);
        }
        return out.toByteArray();
    }

    /** Writes the batch as the file a USB host drops for the app (content.dat). */
    public void writeContentDat(File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(batch());
        }
    }

    /**
     * Listens on loopback and serves one connection in the background. The app's port is fixed, so
     * while another run on this machine holds it, this waits for it (up to about 10 s).
     */
    public Scanner listen(int port) throws IOException, InterruptedException {
        for (int tries = 1; ; tries++) {
            server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1);
                break;
            } catch (BindException busy) {
                server.close();
                if (tries == 20) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        server.setSoTimeout(TIMEOUT_MS);
        peer = new Thread(this::serve, "scanner");
        peer.setDaemon(true);
        peer.start();
        return this;
    }

    /** The app's 32-byte request, waiting up to timeoutMs for it; null if none came. */
    public byte[] request(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (request == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return request;
    }

    @Override
    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
        if (link != null) {
            link.close();
        }
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            link = socket;
            socket.setSoTimeout(TIMEOUT_MS);
            InputStream in = socket.getInputStream();
            byte[] rq = new byte[32];
            int got = 0;
            for (int reads = 0; got < rq.length && reads < rq.length; reads++) {
                int n = in.read(rq, got, rq.length - got);
                if (n < 0) {
                    return;
                }
                got += n;
            }
            request = rq;
            byte[] batch = batch();
            OutputStream out = socket.getOutputStream();
            if (cutAfter >= 0) {
                out.write(Arrays.copyOf(batch, Math.min(cutAfter, batch.length)));
                out.flush();
                return;
            }
            out.write(batch);
            out.flush();
            // The app sends nothing more: wait (bounded) until it closes the link.
            for (int reads = 0; reads < 64 && in.read() >= 0; reads++) {
                // discard
            }
        } catch (IOException e) {
            // the app went away or never came: nothing more to serve
        } finally {
            try {
                server.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private static int type(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return 2;
        } else if (name.endsWith(".mp4")) {
            return 3;
        } else if (name.endsWith(".measure")) {
            return 4;
        } else if (name.endsWith(".hospital")) {
            return 5;
        }
        throw new IllegalArgumentException("no item type for " + file);
    }

    private static byte[] payload(File file) throws IOException {
        switch (type(file)) {
            case 4:
                return measurements(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            case 5:
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    out.write(line.getBytes(StandardCharsets.UTF_8));
                    out.write(0);
                }
                return out.toByteArray();
            default:
                return Files.readAllBytes(file.toPath());
        }
    }

    /** Packs "FETUS ITEM VALUE" lines into the 24-byte record; items left out stay 0 (absent). */
    private static byte[] measurements(List<String> lines) {
        byte[] record = new byte[24];
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3) {
                continue;
            }
            int field = Arrays.asList("EFW", "FL", "HC").indexOf(f[1].toUpperCase());
            double value = Double.parseDouble(f[2]);
            int raw = (int) Math.round(field == 0 ? value : value * 100);
            int offset = ((Integer.parseInt(f[0]) - 1) * 3 + field) * 2;
            record[offset] = (byte) raw;
            record[offset + 1] = (byte) (raw >>> 8);
        }
        return record;
    }

    private static byte[] ascii(String text, int len) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), len);
    }

    public static void main(String[] args) throws Exception {
        int port = PORT;
        String usb = null;
        int first = 0;
        if (args.length > 1 && args[0].equals("--port")) {
            port = Integer.parseInt(args[1]);
            first = 2;
        } else if (args.length > 1 && args[0].equals("--usb")) {
            usb = args[1];
            first = 2;
        }
        File[] files = new File[args.length - first];
        for (int i = first; i < args.length; i++) {
            files[i - first] = new File(args[i]);
        }
        Scanner scanner = new Scanner(files);
        if (usb != null) {
            scanner.writeContentDat(new File(usb));
            System.out.println("wrote " + usb);
            return;
        }
        scanner.listen(port);
        System.out.println("scanner listening on loopback port " + port);
        scanner.peer.join();
        byte[] rq = scanner.request;
        System.out.println(rq == null ? "no request" : "served request from "
                + new String(rq, 2, 16, StandardCharsets.US_ASCII).trim());
    }
}
