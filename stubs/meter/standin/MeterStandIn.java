/*
 * Stand-in for the KVM-W meter, a device that is not rebuilt here: a small TCP server on this machine
 * that answers the app's commands (PROJECT.md, "Meter protocol") from its own state and a simulated
 * input signal. Run it by itself with `main [port]`, or start it in-process from the start and tests.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MeterStandIn {

    /** Pause after each write, so that two replies never arrive in one read. */
    static final long GAP_MILLIS = 150;

    // The meter's state, as it reports it in the device information reply.
    public volatile char led = '1';
    public volatile String ssidNumber = "07", firmware = "01.04", acCalibration = "1.000", dcCalibration = "1.000",
            kvmSerial = "AB123456", calibrationDate = "12012026";
    public volatile int battery = 85;
    public volatile boolean charging = true;
    /** Peak of the simulated AC input in kV, and its DC offset. */
    public volatile double amplitude = 3.0, offset = 0.4;
    /** Test settings: no reply to setting commands, refuse them, or send no waveform. */
    public volatile boolean silent = false, refuse = false, sendWaveform = true;

    private final long startMillis = System.currentTimeMillis();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public static void main(String[] args) throws Exception {
        MeterStandIn meter = new MeterStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 5001);
        System.out.println("Meter stand-in listening on port " + meter.server.getLocalPort());
        Thread.currentThread().join();
    }

    public MeterStandIn start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    clients.add(socket);
                    daemon(() -> serve(socket));
                }
            } catch (IOException closed) {
                // stop() closed the server
            }
        });
        return this;
    }

    /** Stops listening and drops every connection, as a meter that is switched off. */
    public void stop() {
        try {
            server.close();
            for (Socket socket : clients) socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        BlockingQueue<byte[][]> replies = new LinkedBlockingQueue<>();
        boolean[] streaming = {false};
        daemon(() -> write(socket, replies));
        daemon(() -> {
            for (int tick = 1; !socket.isClosed(); tick++) {
                sleep(1000);
                if (streaming[0]) replies.add(new byte[][]{measurement()});
                if (tick % 5 == 0) replies.add(new byte[][]{reply(0x07, (charging ? "\u0001" : "\u0000")
                        + String.format(Locale.US, "%03d", battery))});
            }
        });
        try {
            InputStream in = socket.getInputStream();
            StringBuilder pending = new StringBuilder();
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0; ) {
                pending.append(new String(buffer, 0, n, StandardCharsets.US_ASCII));
                for (int length; pending.length() > 0 && (length = commandLength(pending)) <= pending.length(); ) {
                    if (length < 0) {
                        pending.deleteCharAt(0);
                        continue;
                    }
                    String command = pending.substring(0, length);
                    pending.delete(0, length);
                    answer(command, replies, streaming);
                }
            }
        } catch (IOException ignored) {
        }
        stop(socket);
    }

    /**
     * Length of the command at the start of the text (more than the text holds while it is still
     * arriving), or -1 for a stray character to drop.
     */
    private static int commandLength(StringBuilder text) {
        if (text.charAt(0) == 'D') return "DISCONNECT".length();
        if (text.charAt(0) != '1') return -1;
        if (text.length() < 3) return 3;
        switch (text.substring(0, 3)) {
            case "13C": return 23;
            case "188": return 14;
            case "122": return 7;
            default: return 6;
        }
    }

    private void answer(String command, BlockingQueue<byte[][]> replies, boolean[] streaming) {
        if (command.equals("14214E")) {
            replies.add(new byte[][]{reply(0x04, led + ssidNumber + firmware + acCalibration + dcCalibration
                    + String.format(Locale.US, "%03d", battery) + (charging ? '1' : '0') + kvmSerial + calibrationDate)});
        } else if (command.equals("15215E")) {
            streaming[0] = true;
        } else if (command.equals("1A215E")) {
            streaming[0] = false;
            replies.add(new byte[][]{status(0x0B, true)});
        } else if (command.equals("1B215E")) {
            if (sendWaveform) replies.add(waveform());
        } else if (command.startsWith("1") && !silent) {
            int type = setting(command);
            if (type > 0) replies.add(new byte[][]{status(type, !refuse)});
        }
    }

    /** Applies a setting command unless the meter refuses it; returns its reply type, or 0 if unknown. */
    private int setting(String command) {
        boolean apply = !refuse;
        if (command.matches("112.2E")) {
            if (apply) led = command.charAt(3);
            return 0x01;
        } else if (command.matches("122\\d\\d7E")) {
            if (apply) ssidNumber = command.substring(3, 5);
            return 0x02;
        } else if (command.matches("13C.{18}7E")) {
            if (apply) {
                acCalibration = command.substring(3, 8);
                dcCalibration = command.substring(8, 13);
                calibrationDate = command.substring(13, 21);
            }
            return 0x03;
        } else if (command.matches("188.{8}05E")) {
            if (apply) kvmSerial = command.substring(3, 11);
            return 0x08;
        } else if (command.equals("19215E")) {
            return 0x09;
        } else if (command.equals("1@215E")) {
            return 0x10;
        }
        return 0;
    }

    /** One reading of the simulated input, x(t) = offset + a sin(2 pi f t), whose level drifts slowly. */
    private byte[] measurement() {
        double t = (System.currentTimeMillis() - startMillis) / 1000.0;
        double a = amplitude * (1 + 0.05 * Math.sin(t / 7)), dc = offset * (1 + 0.1 * Math.sin(t / 5));
        double frequency = 50 + 0.05 * Math.sin(t / 3), sumSquares = 0, sumAbs = 0, steps = 360;
        for (int i = 0; i < steps; i++) {
            double x = dc + a * Math.sin(2 * Math.PI * i / steps);
            sumSquares += x * x;
            sumAbs += Math.abs(x);
        }
        double rms = Math.sqrt(sumSquares / steps);
        return reply(0x05, fit(dc + a, 5) + fit(dc - a, 6) + fit(frequency, 5) + fit(rms, 5)
                + fit(dc, 6) + fit(sumAbs / steps, 5) + fit(Math.max(dc + a, a - dc) / rms, 5));
    }

    /** The waveform header with its sample count, then the samples and the end byte 16. */
    private byte[][] waveform() {
        int count = 200;
        StringBuilder samples = new StringBuilder();
        for (int i = 0; i < count; i++) {
            String sample = fit(offset + amplitude * Math.sin(2 * Math.PI * i / 100), 6);
            samples.append(sample.charAt(0) == ' ' ? "+" + sample.substring(1) : sample);
        }
        samples.append((char) 16);
        return new byte[][]{reply(0x12, String.format(Locale.US, "%04d", count)),
                samples.toString().getBytes(StandardCharsets.US_ASCII)};
    }

    /** The number in exactly width characters, with as many decimals (3 at most) as fit. */
    static String fit(double value, int width) {
        for (int decimals = 3; decimals > 0; decimals--) {
            String text = String.format(Locale.US, "%" + width + "." + decimals + "f", value);
            if (text.length() == width) return text;
        }
        return String.format(Locale.US, "%" + width + ".0f", value);
    }

    private static byte[] status(int type, boolean success) {
        return reply(type, success ? "\u0001" : "\u0000");
    }

    /** A reply: byte 0 a start byte, byte 1 the type, byte 2 status (0), then the fields from byte 3. */
    private static byte[] reply(int type, String fields) {
        byte[] body = fields.getBytes(StandardCharsets.US_ASCII);
        byte[] packet = new byte[3 + body.length];
        packet[0] = 0x02;
        packet[1] = (byte) type;
        System.arraycopy(body, 0, packet, 3, body.length);
        return packet;
    }

    private void write(Socket socket, BlockingQueue<byte[][]> replies) {
        try {
            OutputStream out = socket.getOutputStream();
            while (!socket.isClosed()) {
                for (byte[] part : replies.take()) {
                    out.write(part);
                    out.flush();
                    sleep(GAP_MILLIS);
                }
            }
        } catch (IOException | InterruptedException e) {
            stop(socket);
        }
    }

    private void stop(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        clients.remove(socket);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
