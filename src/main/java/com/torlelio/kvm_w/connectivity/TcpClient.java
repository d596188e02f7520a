/*
 * Keeps one TCP link to the meter and exchanges short text packets with it, with all socket work
 * done on background threads and results returned through a MessageReceivedListener.
 * ConnectRunnable opens the socket and can send a queued payload. Each later write starts its own
 * SendRunnable thread, which writes one message and then ends. The first completed write starts a
 * single ReceiveRunnable, which reads one packet at a time, picks a parser by the type byte at
 * index 1, and calls the matching listener method. The threads share the connectionSocket field,
 * the receiveThreadRunning flag, startTime and read, and writes do nothing until a connect has
 * succeeded, because both write methods first check isConnected.
 */
package com.torlelio.kvm_w.connectivity;

import com.torlelio.kvm_w.interfaces.MessageReceivedListener;
import com.torlelio.kvm_w.model.DeviceInformationModel;
import com.torlelio.kvm_w.model.MeasurementDataModel;
import com.torlelio.kvm_w.utils.Dlog;
import com.torlelio.kvm_w.utils.TcpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The class contains the logic to create a socket connection and
 * receive/send the data
 */
public class TcpClient {

    private static final String TAG = "TcpClient";

    /**
     * Holds the shared instance used by getInstance; closeInstance only clears this reference and
     * does not close the socket or stop any thread.
     */
    private static TcpClient tcpInstance;

    // The meter's address; the system property kvm_w.ip points it elsewhere, e.g. at this machine.
    private String serverIp = System.getProperty("kvm_w.ip", TcpUtils.KVM_W_IP);
    // Port of the server
    private int serverPort = TcpUtils.KVM_W_PORT;
    /**
     * Set by Disconnect(true) and cleared by Connect; while it is true, connect, send and receive
     * failures are not reported to the listener.
     */
    private boolean isDisconnect = false;
    // The socket used to connect to the server
    private Socket connectionSocket;
    /**
     * Set when a receiver is started and cleared when its loop ends; the sender checks it before
     * starting another receiver.
     */
    private volatile boolean receiveThreadRunning = false;
    /**
     * Set when a ConnectRunnable starts and cleared when it finishes, whether or not the connect
     * worked.
     */
    private boolean connectThreadRunning = false;

    /**
     * Its callbacks run on the connect, send and receive threads, never on the thread that called
     * Connect or WriteData.
     */
    private MessageReceivedListener mListener;

    /**
     * Hold the most recently started threads; each startSending overwrites sendThread, so
     * stopThreads can interrupt only the newest sender.
     */
    private Thread sendThread, receiveThread;
    private ReceiveRunnable receiveRunnable;
    /**
     * Replaced by every startSending call; the write methods then hand their message to this new
     * instance.
     */
    private SendRunnable sendRunnable;

    /**
     * Payload that ConnectRunnable writes right after connecting; ConnectAndSend fills it and
     * Connect clears it.
     */
    private byte[] dataToSend;
    /**
     * Shared by all threads for timing log lines only, so concurrent threads may overwrite each
     * other's start time.
     */
    private long startTime = 0;
    /**
     * Counts connect attempts and is passed to onConnectionTimeout; e.g. three timed-out attempts
     * through Connect(true) report 1, 2 and then 3, and Connect(false) or a successful connect
     * with a listener resets it to 0.
     */
    private int mRetryCount;
    /**
     * Number of waveform body bytes to read, set from a waveform header as its digit count times
     * six and reset to 0 for every other packet.
     */
    int read = 0;

    public TcpClient() {
        super();
    }

    public TcpClient(MessageReceivedListener listener) {
        this.mListener = listener;
    }

    /**
     * The listener is used only when the instance is first created. Later calls return the
     * existing instance and ignore it, so use setCallbacks to replace it.
     */
    public static synchronized TcpClient getInstance(MessageReceivedListener listener) {
        // Creation happens inside the synchronized method, so callers racing on the first call
        // still share a single instance.
        if (tcpInstance == null) {
            tcpInstance = new TcpClient(listener);
        }
        return tcpInstance;
    }

    public void setCallbacks(MessageReceivedListener callBacks) {
        mListener = callBacks;
    }

    /**
     * Not synchronized; the next getInstance builds a fresh client with the listener given then,
     * while the old client's socket and threads keep running.
     */
    public static void closeInstance() {
        tcpInstance = null;
    }

    public boolean isConnected() {
        // Closing a java.net.Socket does not reset isConnected, so the isClosed test is what makes
        // this false after Disconnect; every send and receive loop uses this as its run condition.
        return connectionSocket != null && connectionSocket.isConnected() && !connectionSocket.isClosed();
    }

    /**
     * Connect and send the data
     *
     * @param data Data to send
     */
    public synchronized void ConnectAndSend(final String data) {
        // Encodes with the platform default charset, unlike WriteCommand's US-ASCII, and, unlike
        // Connect, leaves isDisconnect and mRetryCount as they are.
        dataToSend = data.getBytes();

        final ConnectRunnable connectRunnable = new ConnectRunnable();
        // The connect runs on its own thread so the caller never blocks; the outcome arrives
        // through onConnectSuccess or an error callback.
        new Thread(connectRunnable).start();
    }

    /**
     * Connect to the server
     */
    public synchronized void Connect(boolean retryActive) {
        // With retryActive true the count keeps growing across attempts, so the listener can tell
        // how many tries have failed.
        if (!retryActive) {
            mRetryCount = 0;
        }

        // Clearing the flag turns error callbacks back on after an earlier Disconnect(true).
        isDisconnect = false;
        // Dropping any payload left by ConnectAndSend keeps a plain connect from sending it.
        dataToSend = null;
        final ConnectRunnable connectRunnable = new ConnectRunnable();
        new Thread(connectRunnable).start();


    }

    /**
     * Disconnect from the server
     */
    public synchronized void Disconnect(boolean disconnect) {
        // Disconnect(false) only clears the flag and leaves threads and socket alone.
        isDisconnect = disconnect;
        if (disconnect) {
            // Interrupting a thread blocked in a classic socket read does not wake it; closing the
            // socket below is what ends such a read and makes isConnected false.
            stopThreads();
            try {
                Dlog.e(TAG, "Disconnected!");
                if (connectionSocket != null) connectionSocket.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * This method is used in case of sending a command to the server
     *
     * @param data Data to send
     */
    public void WriteData(byte[] data) {
        // Each call starts a new sender thread over the current socket. It ends once its message
        // is written.
        if (isConnected()) {
            // The sender thread is started before the message is posted; it polls the volatile
            // hasMessage flag, so the later Send is still seen.
            startSending();
            sendRunnable.Send(data);
        }

    }

    /**
     * Same path as WriteData, but the text is encoded as US-ASCII bytes first.
     */
    public void WriteCommand(String data) {
        if (isConnected()) {
            startSending();

            try {
                Dlog.i("IN WriteCommand",data);
                sendRunnable.SendCMD(data.getBytes("US-ASCII"));
                Dlog.i("IN WriteCommand",""+data.getBytes("US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Stop the receive and send threads
     */
    private void stopThreads() {
        // The sender loop tests its interrupt flag and stops; the receiver loop tests only
        // isConnected, so an interrupt alone does not end it.
        if (receiveThread != null) receiveThread.interrupt();
        if (sendThread != null) sendThread.interrupt();
    }

    /**
     * Start sending the data to the KVM
     */
    private void startSending() {
        // The constructor takes the output stream of whatever socket is current now; if that
        // fails, the error is reported and out stays null.
        sendRunnable = new SendRunnable(connectionSocket);
        sendThread = new Thread(sendRunnable);
        sendThread.start();
    }

    public class ConnectRunnable implements Runnable {
        @Override
        public void run() {
            try {
                if (!connectThreadRunning) {
                    connectThreadRunning = true;
                }
                String connStr = "C: Connecting...";
                Dlog.d(TAG, connStr);

                // Counted before the address lookup, so a failure at any later step still counts
                // as one attempt.
                mRetryCount++;
                // A name that cannot be resolved throws UnknownHostException, which reaches the
                // generic handler and onConnectionerror.
                final InetAddress serverAddr = InetAddress.getByName(serverIp);
                startTime = System.currentTimeMillis();

                // The field is replaced before the connect completes, so isConnected reads false
                // for other threads until connect returns.
                connectionSocket = new Socket();
                // Connect the new socket to the server
                connectionSocket.connect(new InetSocketAddress(serverAddr, serverPort), 2000);

                String msg = "Connected! Current duration: " + (System.currentTimeMillis() - startTime) + "ms";
                Dlog.d(TAG, msg);

                // The retry count is reset only when a listener is set.
                if (mListener != null) {
                    mListener.onConnectSuccess();
                    mRetryCount = 0;
                }

                // Send the data to the server
                if (dataToSend != null) {
                    // Goes through the normal sender path, so this write also starts the receiver
                    // once it completes.
                    startSending();
                    sendRunnable.SendCMD(dataToSend);
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();

                if (mListener != null && !isDisconnect) {
                    mListener.onConnectionTimeout(mRetryCount);
                }

            } catch (Exception e) {
                e.printStackTrace();

                if (mListener != null && !isDisconnect) {
                    mListener.onConnectionerror();
                }

            }
            // Runs after success and after either handler, since both handlers return normally.
            connectThreadRunning = false;
            Dlog.d(TAG, "Connection thread stopped");
        }
    }

    /**
     * The runnable containing the socket logic to send the data to the KVM
     */
    public class SendRunnable implements Runnable {
        /**
         * data is written before this volatile flag in Send, so the sender thread that sees the
         * flag set also sees the new data.
         */
        private volatile boolean hasMessage = false;
        int dataType = 1;
        private OutputStream out;


        byte[] data;


        /**
         * Runs on the caller's thread, so a failure to get the stream is reported there, unless a
         * disconnect is under way.
         */
        public SendRunnable(Socket connectioSocket) {

            try {
                out = connectioSocket.getOutputStream();

            } catch (IOException e) {
                e.printStackTrace();

                if (mListener != null && !isDisconnect) {
                    mListener.onConnectionerror();
                }
            }


        }

        /**
         * Send and SendCMD behave the same here: store the bytes, then raise the flag, and that
         * order keeps data visible to the polling thread.
         */
        public void Send(byte[] data) {
            this.data = data;
            hasMessage = true;

        }

        public void SendCMD(byte[] data) {
            this.data = data;
            hasMessage = true;

        }

        public void run() {

            Dlog.d(TAG, "Sending started");


            // Polls without sleeping until its message is written, or until interrupted or the
            // socket closes. Only one pending message is held, so a second Send before the write
            // replaces data.
            while (!Thread.currentThread().isInterrupted() && isConnected()) {
                if (hasMessage) {
                    // Restarted here so the log line below measures only the write and flush.
                    startTime = System.currentTimeMillis();
                    try {

                        // A failed write is ignored; the flag is still cleared and the receiver
                        // can still be started, exactly as after a successful write.
                        out.write(data, 0, data.length);
                        out.flush();

                    } catch (IOException e) {
                    }

                    hasMessage = false;
                    data = null;


                    Dlog.d(TAG, "Command has been sent! Current duration: " + (System.currentTimeMillis() - startTime) + "ms");

                    // The first completed send starts the receiver.
                    if (!receiveThreadRunning) startReceiving();
                    // Each sender thread delivers at most one message, and later writes start new
                    // threads.
                    break;
                }
            }
            Dlog.d(TAG, "Sending stopped");
        }

        /**
         * The check and the set run under the client's lock, so two senders finishing together
         * start just one receiver.
         */
        private void startReceiving() {
            // The flag is set before the thread runs, so two sends close together start one.
            synchronized (TcpClient.this) {
                if (receiveThreadRunning) return;
                receiveThreadRunning = true;
            }
            // The receiver is bound to the socket current now, but its loop tests isConnected on
            // the field, which a later connect can replace.
            receiveRunnable = new ReceiveRunnable(connectionSocket);
            receiveThread = new Thread(receiveRunnable);
            receiveThread.start();
        }

    }

    /**
     * The runnable containing the socket logic to receive the data from the KVM
     */
    public class ReceiveRunnable implements Runnable {
        private InputStream input;
        private Socket sock;


        public ReceiveRunnable(Socket sock) {
            this.sock = sock;
            try {
                // On failure input stays null, and the first read then throws into the outer
                // handler, which reports an error and disconnects.
                input = sock.getInputStream();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void run() {

            String str = "";
            Dlog.d(TAG, "Receiving started");
            // Runs across any number of packets and stops only when the socket is closed or no
            // longer connected.
            while (isConnected()) {
                // Re-asserts the flag on each pass, so it stays true for as long as this loop
                // runs.
                if (!receiveThreadRunning) receiveThreadRunning = true;

                startTime = System.currentTimeMillis();

                try {
                    int bytesRead;
                    // Up to 1460 bytes per read, and each read is parsed as one whole packet with
                    // its type at index 1.
                    byte[] b = new byte[1460];

                    bytesRead = input.read(b);
                    // A closed stream ends in the handler below, which reports the error.
                    if (bytesRead < 0) throw new IOException("Connection closed by the KVM");
                    byte[] b1;
                    // Sizes b1 from the count of the read. It is never below 42 bytes, which
                    // covers index 40, the highest fixed offset the parsers below touch. Bytes the
                    // read did not fill stay zero.
                    if(bytesRead <= 42)
                    {
                        b1 = new byte[42];
                    }
                    else
                    {
                        b1 = new byte[bytesRead];
                    }

                    // The bytes decoded below are the ones this read brought.
                    System.arraycopy(b, 0, b1, 0, bytesRead);
                    str = new String(b1, "UTF-8");


                    Dlog.d(TAG, "Data received! Took: " + (System.currentTimeMillis() - startTime) + "ms");


                    boolean isWaveFormPacket = false;
                    // check if this is waveform data
                    if (b1[1] == TcpUtils.TYPE_OSCILLOSCOPE_FEATURE) {
                        byte[] Cmd = {b1[3], b1[4], b1[5], b1[6]};
                        String extractedCmd = new String(Cmd, "UTF-8");
                        try {
                            // A header whose digits do not parse ends in the outer handler through
                            // the unguarded parse in the log line below, which reports an error
                            // and disconnects.
                            read = (Integer.parseInt(extractedCmd)) * 6;
                        } catch (NumberFormatException x) {
                            x.printStackTrace();
                        }
                        Dlog.i("Waveform data size", "" + Integer.parseInt(extractedCmd));
                        Dlog.i("Waveform data size * 6", "" + read);
                        isWaveFormPacket = true;

                    }
                    if (!isWaveFormPacket) {
                        try {
                            // Other packet types have no body to read, so the waveform byte count
                            // is cleared.
                            read = 0;

                            //Extract response

                            //Battery Status Response
                            if (b1[1] == TcpUtils.TYPE_SEND_BATTERY_PERCENTAGE) {
                                // Byte 3 equal to 1 means charging; bytes 4..6 are the battery
                                // percentage as text.
                                boolean isChargingCurrently = (b1[3] == 0x01);

                                byte[] finalbuffer = {b1[4], b1[5], b1[6]};
                                String finalBatteryPercentage = new String(finalbuffer, "UTF-8");

                                mListener.onBatteryStatusResponseReceived(finalBatteryPercentage, isChargingCurrently);
                            }
                            else if (b1[1] == TcpUtils.TYPE_GET_DEVICE_INFORMATION)
                            {
                                // Device information packets place a flash digit at index 3,
                                // serial at 4 to 5, firmware at 6 to 10, AC and DC calibration at
                                // 11 to 15 and 16 to 20, battery text at 21 to 23, a charging
                                // digit at 24, meter serial at 25 to 32 and calibration date at 33
                                // to 40.
                                byte[] mflashdata = {b1[3]};
                                String mFlashValueData = new String(mflashdata, "UTF-8");

                                byte[] serialNumberBuffer = {b1[4], b1[5]};
                                String serialNuberData = new String(serialNumberBuffer, "UTF-8");

                                byte[] mFirmwareVersionBuffer = {b1[6], b1[7], b1[8], b1[9],b1[10]};
                                String mFirmwareVersionData = new String(mFirmwareVersionBuffer, "UTF-8");

                                byte[] mAacCalibrationBuffer = {b1[11], b1[12], b1[13], b1[14], b1[15]};
                                String mAacCalibrationData = new String(mAacCalibrationBuffer, "UTF-8");

                                byte[] mDcCalibrationBuffer = {b1[16], b1[17], b1[18], b1[19], b1[20]};
                                String mDcCalibrationData = new String(mDcCalibrationBuffer, "UTF-8");

                                byte[] mBatteryPercentageBuffer = {b1[21], b1[22], b1[23]};
                                String mBatteryPercentageData = new String(mBatteryPercentageBuffer, "UTF-8");

                                byte[] mChargingStatusBuffer = {b1[24]};
                                String mChargingStatusData = new String(mChargingStatusBuffer, "UTF-8");

                                boolean mChargingStatus;


                                    // Charging is true only when byte 24 is the digit 1; a
                                    // non-digit makes parseInt throw NumberFormatException, which
                                    // this block does not catch, so the outer handler disconnects.
                                    mChargingStatus = Integer.parseInt(mChargingStatusData) == 1;


                                //KVM Serial Number and KVM Calibration Date

                                byte[] mKvmSerialNoBuffer = {b1[25], b1[26], b1[27], b1[28],b1[29],b1[30],b1[31],b1[32]};
                                // Eight bytes each for the meter serial and the calibration date,
                                // ending at index 40, which the 42-byte minimum of b1 covers.
                                String mKvmSerialNoData = new String(mKvmSerialNoBuffer, "UTF-8");


                                byte[] mKvmCalDateBuffer = {b1[33], b1[34], b1[35], b1[36],b1[37],b1[38],b1[39],b1[40]};
                                String mKvmCalDateData = new String(mKvmCalDateBuffer, "UTF-8");


                                DeviceInformationModel deviceInformationModelObj = new DeviceInformationModel();

                                deviceInformationModelObj.setmFlashValue(Integer.parseInt(mFlashValueData));
                                deviceInformationModelObj.setSerialNo(serialNuberData);
                                deviceInformationModelObj.setFirmwareVersion(mFirmwareVersionData);
                                deviceInformationModelObj.setAcCalibration(mAacCalibrationData);
                                deviceInformationModelObj.setDcCalibration(mDcCalibrationData);
                                deviceInformationModelObj.setBatteryPercentage(mBatteryPercentageData);
                                deviceInformationModelObj.setCharging(mChargingStatus);
                                deviceInformationModelObj.setKvmSerialno(mKvmSerialNoData);
                                deviceInformationModelObj.setKvmCalDate(mKvmCalDateData);

                                mListener.onGetDeviceInformationResponseReceived(deviceInformationModelObj);

                            }
                            else if (b1[1] == TcpUtils.TYPE_MEASUREMENT_DATA)
                            {
                                // Measurement packets put status at index 2, positive peak at 3 to
                                // 7, negative peak at 8 to 13, frequency at 14 to 18, RMS at 19 to
                                // 23, DC at 24 to 29, absolute average at 30 to 34 and crest
                                // factor at 35 to 39, each as text.
                                MeasurementDataModel mDataModelObject = new MeasurementDataModel();

                                byte[] mStatus = {b1[2]};
                                String mStatusData = new String(mStatus, "UTF-8");

                                byte[] mPeakPositiveBytes = {b1[3], b1[4], b1[5], b1[6],b1[7]};
                                String mPeakPositiveData = new String(mPeakPositiveBytes, "UTF-8");


                                byte[] mPeakNegativeBytes = {b1[8], b1[9], b1[10], b1[11],b1[12],b1[13]};
                                String mPeakNegativeData = new String(mPeakNegativeBytes, "UTF-8");

                                byte[] mFrequencyBytes = {b1[14], b1[15], b1[16], b1[17],b1[18]};
                                String mFrequencyData = new String(mFrequencyBytes, "UTF-8");

                                byte[] mRmsBytes = {b1[19], b1[20], b1[21], b1[22],b1[23]};
                                String mRmsData = new String(mRmsBytes, "UTF-8");


                                byte[] mDcBytes = {b1[24], b1[25], b1[26], b1[27],b1[28],b1[29]};
                                String mDcData = new String(mDcBytes, "UTF-8");

                                byte[] mAbsAvdBytes = {b1[30], b1[31], b1[32], b1[33],b1[34]};
                                String mAbsAvdData = new String(mAbsAvdBytes, "UTF-8");

                                byte[] mCfBytes = {b1[35], b1[36], b1[37], b1[38],b1[39]};
                                String mCfData = new String(mCfBytes, "UTF-8");

                                // The flash value receives the raw status byte at index 2, not the
                                // decoded text built above.
                                mDataModelObject.setmFlashValue(b1[2]);
                                mDataModelObject.setmPeakPositive(mPeakPositiveData);
                                mDataModelObject.setmPeakNegative(mPeakNegativeData);
                                mDataModelObject.setmFrequency(mFrequencyData);
                                mDataModelObject.setmRms(mRmsData);
                                mDataModelObject.setmDc(mDcData);
                                mDataModelObject.setmAbsAvg(mAbsAvdData);
                                mDataModelObject.setmCf(mCfData);

                                mListener.onMeasurementDataResponseReceived(mDataModelObject);

                            } else if (b1[1] == TcpUtils.TYPE_SET_DEVICE_SERIAL_NUMBER) {
                                // Acknowledgement packets report success only when byte 3 equals
                                // 1; any other value is passed on as false.
                                boolean isSuccess = false;

                                if (b1[3] == 1) {
                                    isSuccess = true;
                                }
                                mListener.onSetDeviceSerialNumberResponseReceived(isSuccess);

                            } else if (b1[1] == TcpUtils.TYPE_CALIBRATION) {
                                boolean isSuccess = false;

                                if (b1[3] == 1) {
                                    isSuccess = true;
                                }

                                mListener.onCalibrationResponseReceived(isSuccess);

                            }
                            else if(b1[1] == TcpUtils.TYPE_DEVICE_LED_GLOW)
                            {
                                boolean isSuccess = false;

                                if(b1[3] == 1)
                                {
                                    isSuccess = true;
                                }
                                mListener.onDeviceLedGlowResponseReceived(isSuccess);
                            }
                            else if(b1[1] == TcpUtils.TYPE_GET_KVM_OFFSET)
                            {
                                boolean isSuccess = false;

                                if(b1[3]== 1)
                                {
                                    isSuccess = true;
                                }

                                mListener.onGetKvmOffsetResponseReceived(isSuccess);
                            }
                            else if(b1[1] == TcpUtils.TYPE_KVM_BOARD_RESET)
                            {
                                boolean isSuccess = false;

                                if(b1[3]== 1)
                                {
                                    isSuccess = true;
                                }

                                mListener.onKvmBoardResetResponseReceived(isSuccess);

                            }
                            else if(b1[1] == TcpUtils.TYPE_SET_KVM_SERIAL_NUMBER)
                            {
                                boolean isSuccess = false;

                                if(b1[3]== 1)
                                {
                                    isSuccess = true;
                                }

                                mListener.onSetKvmSerialNumberResponseReceived(isSuccess);
                            }
                            else if(b1[1] == TcpUtils.TYPE_STOP_TRANSMITTING_MEASUREMENT_DATA)
                            {
                                boolean isSuccess = false;

                                if(b1[3]== 1)
                                {
                                    isSuccess = true;
                                }

                                mListener.onStopMeasurementResponseReceived(isSuccess);

                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // With read at 0, the first read asks for zero bytes, returns 0, and the
                        // loop exits at once with an empty body.
                        byte[] wBuff = new byte[read];
                        StringBuilder sb = new StringBuilder();
                        int bytesReadInside = 0;

                        // Keeps reading until read bytes have arrived or the stream ends, never
                        // past them, so the end byte and what follows are left for the next read.
                        while (true) {
                            // Asks for no more than the bytes still missing; e.g. with read 1500
                            // and 1000 already received, at most 500 are requested.
                            int tempInt = input.read(wBuff, 0, read - bytesReadInside);
                            if (tempInt == -1)
                                break;
                            bytesReadInside += tempInt;
                            // Each chunk is decoded on its own as it arrives and added to sb.
                            sb.append(new String(wBuff, 0, tempInt, "UTF-8"));

                            Dlog.i("SB", sb.length() + " " + sb.toString());
                            if (bytesReadInside >= read) {
                                break;
                            }

                        }
                        // The division is done in integers before the result becomes a float; e.g.
                        // 1500 / 6 gives 250, passed on as 250.0.
                        float total = read / 6;

                        // Pass the waveform data string to the callback
                        if (mListener != null) mListener.onKvmOscilloscopeResponseReceived(total, sb.toString());

                        Dlog.d(TAG, "Data received! Took: " + (System.currentTimeMillis() - startTime)
                                + "ms and got: " + (bytesReadInside + 8) + "bytes");
                        // Interrupts the sender and this thread; this loop keeps running
                        // afterwards, because it checks only isConnected.
                        stopThreads();

                    }


                } catch (Exception e) {
                    // Any failure other than an index error, including the end of the stream,
                    // lands here: both error callbacks fire unless a disconnect is already under
                    // way.
                    e.printStackTrace();

                    if (mListener != null && !isDisconnect) {
                        mListener.onConnectionerror();
                        mListener.onReceivingConnectionerror();
                    }

                    // Sets isDisconnect and closes the socket, so this loop ends and errors from
                    // other threads stay silent.
                    Disconnect(true);
                }

            }
            // Cleared on exit so that the next completed send can start a new receiver.
            receiveThreadRunning = false;
            Dlog.d(TAG, "Receiving stopped");
        }
    }
}
