package com.torlelio.kvm_w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelio.kvm_w.connectivity.TcpClient;
import com.torlelio.kvm_w.interfaces.MessageReceivedListener;
import com.torlelio.kvm_w.model.DeviceInformationModel;
import com.torlelio.kvm_w.model.MeasurementDataModel;
import com.torlelio.kvm_w.utils.TcpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** TcpClient's parsing of the meter's replies, against a peer that sends given bytes. */
@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
    private final TcpClient client = new TcpClient((MessageReceivedListener) Proxy.newProxyInstance(
            MessageReceivedListener.class.getClassLoader(), new Class<?>[]{MessageReceivedListener.class},
            (proxy, method, args) -> calls.add(new Object[]{method.getName(),
                    args == null ? null : args[0], args != null && args.length > 1 ? args[1] : null})));

    @After
    public void disconnect() {
        client.Disconnect(true);
    }

    /** Plays the meter: takes the app's first command, then sends each reply as one write, spaced. */
    private Socket meter(byte[]... replies) throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(TcpUtils.KVM_W_PORT));
            client.ConnectAndSend("14214E");
            Socket meter = server.accept();
            meter.getInputStream().read(new byte[16]);
            for (byte[] reply : replies) {
                meter.getOutputStream().write(reply);
                Thread.sleep(150);
            }
            Thread.sleep(300);
            return meter;
        }
    }

    private static byte[] reply(int type, String fields) {
        return ("\u0002" + (char) type + "\u0000" + fields).getBytes(StandardCharsets.ISO_8859_1);
    }

    private List<Object[]> calls(String name) {
        List<Object[]> named = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) if (call[0].equals(name)) named.add(call);
        }
        return named;
    }

    @Test
    public void readsEachReplyTypesFieldsByOffset() throws Exception {
        meter(reply(0x04, "3" + "07" + "01.04" + "1.500" + "0.998" + "085" + "1" + "AB123456" + "12172026"),
                reply(0x05, "3.400" + "-2.600" + "50.01" + "2.158" + " 0.400" + "1.934" + "1.575"),
                reply(0x07, "\u0000" + "042"),
                reply(0x12, "0003"), "+1.234-0.500+2.0".getBytes(StandardCharsets.US_ASCII),
                "00\u0010".getBytes(StandardCharsets.US_ASCII));
        DeviceInformationModel device = (DeviceInformationModel) calls("onGetDeviceInformationResponseReceived").get(0)[1];
        assertEquals(3, device.getmFlashValue());
        assertEquals("07", device.getSerialNo());
        assertEquals("01.04", device.getFirmwareVersion());
        assertEquals("1.500", device.getAcCalibration());
        assertEquals("0.998", device.getDcCalibration());
        assertEquals("085", device.getBatteryPercentage());
        assertTrue(device.isCharging());
        assertEquals("AB123456", device.getKvmSerialno());
        assertEquals("12172026", device.getKvmCalDate());
        MeasurementDataModel reading = (MeasurementDataModel) calls("onMeasurementDataResponseReceived").get(0)[1];
        assertEquals("3.400|-2.600|50.01|2.158| 0.400|1.934|1.575", String.join("|", reading.getmPeakPositive(),
                reading.getmPeakNegative(), reading.getmFrequency(), reading.getmRms(), reading.getmDc(),
                reading.getmAbsAvg(), reading.getmCf()));
        assertEquals("042", calls("onBatteryStatusResponseReceived").get(0)[1]);
        assertEquals(false, calls("onBatteryStatusResponseReceived").get(0)[2]);
        Object[] waveform = calls("onKvmOscilloscopeResponseReceived").get(0);
        assertEquals(3f, waveform[1]);
        assertEquals("+1.234-0.500+2.000", waveform[2]);
    }

    /** How many threads are running TcpClient's runnable of that name. */
    private static int running(String runnable) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(TcpClient.class.getName() + "$" + runnable)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void commandsInQuickSuccessionShareOneReceiverAndLeaveNoSenderRunning() throws Exception {
        int receivers = running("ReceiveRunnable"), senders = running("SendRunnable");
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(TcpUtils.KVM_W_PORT));
            client.Connect(false);
            server.accept();
            while (!client.isConnected()) Thread.sleep(10);
            client.WriteCommand("14214E");
            client.WriteCommand("15215E");
            client.WriteCommand("1A215E");
            Thread.sleep(500);
        }
        assertEquals(receivers + 1, running("ReceiveRunnable"));
        assertEquals(senders, running("SendRunnable"));
    }

    @Test
    public void statusRepliesCarrySuccessInByteThree() throws Exception {
        String[] callbacks = {"onDeviceLedGlowResponseReceived", "onSetDeviceSerialNumberResponseReceived",
                "onCalibrationResponseReceived", "onSetKvmSerialNumberResponseReceived",
                "onGetKvmOffsetResponseReceived", "onKvmBoardResetResponseReceived", "onStopMeasurementResponseReceived"};
        int[] types = {0x01, 0x02, 0x03, 0x08, 0x09, 0x10, 0x0B};
        List<byte[]> replies = new ArrayList<>();
        for (int type : types) {
            replies.add(reply(type, "\u0001"));
            replies.add(reply(type, "\u0000"));
        }
        meter(replies.toArray(new byte[0][]));
        for (String callback : callbacks) {
            List<Object[]> acks = calls(callback);
            assertEquals(callback, 2, acks.size());
            assertEquals(true, acks.get(0)[1]);
            assertEquals(false, acks.get(1)[1]);
        }
    }

    @Test
    public void malformedFieldEndsInConnectionError() throws Exception {
        meter(reply(0x04, "3" + "07" + "01.04" + "1.500" + "0.998" + "085" + "x" + "AB123456" + "12172026"));
        assertTrue(calls("onGetDeviceInformationResponseReceived").isEmpty());
        assertEquals(1, calls("onConnectionerror").size());
        assertFalse(client.isConnected());
    }

    @Test
    public void closedStreamEndsInConnectionError() throws Exception {
        meter().close();
        Thread.sleep(500);
        assertEquals(1, calls("onConnectionerror").size());
        assertEquals(1, calls("onReceivingConnectionerror").size());
        assertFalse(client.isConnected());
    }
}
