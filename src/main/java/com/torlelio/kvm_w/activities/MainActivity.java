/*
 * Runs the main screen of a client that talks to a measuring device over Wi‑Fi and TCP. It keeps a
 * session open and keeps asking for measurement frames. It shows two readings the user picks in
 * the spinners and plots RMS, DC and absolute-average lines against a stopwatch in 60‑second
 * windows; it can also fetch and plot a single waveform. Connection events come in through
 * ConnectionManagerInterface and device replies through MessageReceivedListener, and both feed one
 * handshake: the device-information reply sets isPingReceived, and only after that are measurement
 * requests retried until a frame arrives. Other screens send TCP commands on the
 * MESSAGE_COMMUNICATOR local broadcast and get acknowledgements back on RESPONSE_COMMUNICATOR.
 * Plotted samples also go into a temporary database table, which the save button copies into a
 * table named by timestamp.
 */
package com.torlelio.kvm_w.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.torlelio.kvm_w.R;
import com.torlelio.kvm_w.base.BaseCompatActivity;
import com.torlelio.kvm_w.connectivity.ConnectionManager;
import com.torlelio.kvm_w.connectivity.TcpClient;
import com.torlelio.kvm_w.db.DatabaseHelper;
import com.torlelio.kvm_w.enums.ResponseTypeEnum;
import com.torlelio.kvm_w.interfaces.ConnectionManagerInterface;
import com.torlelio.kvm_w.interfaces.MessageReceivedListener;
import com.torlelio.kvm_w.model.DeviceInformationModel;
import com.torlelio.kvm_w.model.MeasurementDataModel;
import com.torlelio.kvm_w.utils.CountDownTimer;
import com.torlelio.kvm_w.utils.Dlog;
import com.torlelio.kvm_w.utils.GraphUtils;
import com.torlelio.kvm_w.utils.Helper;
import com.torlelio.kvm_w.utils.PreferenceManager;
import com.torlelio.kvm_w.utils.Stopwatch;
import com.torlelio.kvm_w.utils.TcpUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("SpellCheckingInspection")
public class MainActivity extends BaseCompatActivity implements View.OnClickListener, ConnectionManagerInterface, MessageReceivedListener {

    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Shared ConnectionManager singleton. It is fetched again on every resume because a full
     * teardown in onPause resets the shared instance, and most calls here check it for null first.
     */
    public ConnectionManager mConnectionManager;

    /**
     * Created in setDefaults. Its temporary table holds the samples of the current plot and is
     * emptied at startup, on refresh and on a full disconnect, so a save copies only the current
     * run.
     */
    private DatabaseHelper databaseHelper;

    private ImageView btnSettings, btnSave, btnFolder, graphPlay, graph_Waveform, graphRefresh, imgCapture,
            captureClose1, captureClose2, ivBattery, ivCharging, ivCurrentFlash;
    private TextView tvAbsAvg, tvDc, tvRms, tvXaxisLabel, capturedValue1, capturedValue2, measuredValue1, measuredValue2,
            tvSsidValue, txtTitle, txtDescription;
    private Spinner spMeasurement1, spMeasurement2, spCoupling;
    /**
     * Shared TcpClient singleton. onResume fetches it again and registers this activity as its
     * callback target, because onPause and onDestroy may close the instance.
     */
    public TcpClient mTcpClient;

    /**
     * isPaused makes the next play resume the stopwatch instead of restarting it. The three Active
     * flags follow the series toggles. isDisconnect is true by default and is cleared only when
     * another screen is opened, so that onPause keeps the link. isToPause blocks connection alerts
     * while leaving. isGraphStartedConnectionError tells a save to clear the plot once it
     * finishes.
     */
    private boolean isInPlayMode = false, isPaused = false, isRmsActive = true, isDcActive = true, isAbsAvgActive = true,
            isDisconnect = true, isToPause = false, isPingReceived = false, isGraphStartedConnectionError = false;
    private LinearLayout factorLayout, ll_not_connected_dialog;
    private Button btnSelectWifi, btnRetry;
    private ProgressDialog progressDialog, waveformProgressDialog;

    /**
     * Passed as the window and the tick interval, in milliseconds, to both the ping retry timer
     * and the measurement retry timer.
     */
    private long millisInFutureLong = 6001, countDownIntervalLong = 2000;
    private AlertDialog wifiListAlertDialog;

    private Context mContext;
    /**
     * Each Wi‑Fi list dialog is added here so that closeAllDialog can dismiss all of them together
     * and then empty the list.
     */
    private ArrayList<AlertDialog> alertDialogArrayList = new ArrayList<>();

    /**
     * One timer shared by the ping, measurement and waveform retry loops. Every starter cancels
     * the running timer before it replaces it, so only the latest loop keeps sending.
     */
    private CountDownTimer retryCoundownTimer = null;

    /**
     * Its total elapsed seconds are the x values of the measurement plot. Play toggles and
     * activity pauses pause and resume it, and refresh stops it.
     */
    private Stopwatch stopwatch;
    private ProgressBar saveProgress;

    /**
     * Built during field initialisation, which runs on the main thread, so everything posted
     * through it runs on the UI thread.
     */
    private Handler handler = new Handler();
    private DeviceInformationModel deviceInformationModel;
    private Thread thread;
    /**
     * Samples of the last waveform parsed by loadWaveformGraphData. The save button writes these
     * when the waveform chart is the visible one.
     */
    private Float[] waveformNumbers;

    /**
     * These flags are static so other classes can reach them. isBackFromAnotherActivity is set
     * when a DISCONNECT command arrives by broadcast, and it picks the reconnect branch of the
     * next onResume.
     */
    public static boolean
            isGraphStarted = false,
            isMeasurementReceived = false,
            isWaveformDataReceived = false,
            isBackFromAnotherActivity = false;
    /**
     * Raw waveform text from the last oscilloscope reply, cut at the first marker byte before it
     * is parsed.
     */
    private String waveformData = "";

    /*MPAndroidChart*/
    float rmsMaxVal = 0, dcMaxVal = 0;
    /**
     * Upper end of the current x window in seconds. It starts at 60 and grows by 60 each time the
     * stopwatch passes it.
     */
    int timeXAxisInterval = 60;
    /**
     * In the measurement chart the RMS, DC and absolute-average sets sit at indices 0, 1 and 2;
     * the waveform set is index 0 of the waveform chart.
     */
    ILineDataSet rmsSet = null, dcSet = null, absSet = null, waveformSet = null;
    /**
     * A US locale makes '.' the decimal separator. The formatted strings are parsed again with
     * Float.parseFloat, which would throw on a comma.
     */
    Locale locale = new Locale("en", "US");
    /**
     * onCreate gives the first three formats their fixed patterns. chartFormat keeps the locale's
     * default pattern and only labels the y axes.
     */
    final DecimalFormat
            dfThreeDecimalFormat = (DecimalFormat) NumberFormat.getInstance(locale),
            dfTwoDecimalFormat = (DecimalFormat) NumberFormat.getInstance(locale),
            dfOneDecimalFormat = (DecimalFormat) NumberFormat.getInstance(locale),
            chartFormat = (DecimalFormat) NumberFormat.getInstance(locale);

    LineChart measurementChart, waveFormChart;
    XAxis mxAxis, wxAxis;
    YAxis myAxis, wyAxis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initialization, because setSaveBtnEnable(false) there reads mContext
        // to look up the dim colour.
        mContext = this;
        setContentView(R.layout.activity_main);
        // Views are looked up first, because the listener, dialog and adapter setup that follows
        // uses them.
        initialization();
        setListeners();
        setDefaults();
        setSpinnerAdapters();
        // The patterns are set here, before onResume starts the connection, so the first
        // measurement frame is already rounded to 3, 2 or 1 decimals.
        dfThreeDecimalFormat.applyPattern("0.000");
        dfTwoDecimalFormat.applyPattern("0.00");
        dfOneDecimalFormat.applyPattern("0.0");
    }

    /**
     * Runs on every return to the screen. The charts and the handshake are rebuilt here rather
     * than in onCreate because onPause may have torn the connection down.
     */
    @Override
    protected void onResume() {
        super.onResume();
        intializationOnResume();
    }

    /**
     * There are two paths. Normally the connection receiver is registered, both charts are rebuilt
     * empty and play mode is switched off. When a DISCONNECT command caused the pause, it checks
     * Wi‑Fi and the link instead: it resumes measurement on a live socket, reconnects on a closed
     * one, or shows the matching alert panel.
     */
    private void intializationOnResume() {
        isToPause = false;
        mTcpClient = TcpClient.getInstance(this);
        mConnectionManager = ConnectionManager.getInstance(mContext, this);
        // Set on every resume because getInstance may have created a fresh client with no
        // callbacks.
        mTcpClient.setCallbacks(this);
        if (mConnectionManager != null)
            mConnectionManager.resetValues();
        if (!isBackFromAnotherActivity) {
            if (mConnectionManager != null) {
                mConnectionManager.registerReceiver();
            }
            setUpMeasurementGraph();
            setUpWaveFormGraph();
            isInPlayMode = false;
            // Rebuilt charts start empty, so the button shows play again to match isInPlayMode
            // being false.
            graphPlay.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_circle_outline_black_24dp));
        } else {
            if (mConnectionManager != null) {
                if (mConnectionManager.isWifiEnabled()) {
                    if (mConnectionManager.isConnectedToKvmW()) {
                        // Cleared so that the measurement loop keeps sending requests until a new
                        // frame arrives.
                        isMeasurementReceived = false;
                        if (mTcpClient != null && mTcpClient.isConnected()) {
                            // An open socket counts as proof that the device already answered a
                            // ping, so that step is skipped.
                            isPingReceived = true;
                            sendMeasurementCommand();
                        } else {
                            showLoadingDialog(getString(R.string.connecting));
                            setUpMeasurementGraph();
                            // setUpMeasurementGraph runs first so that no earlier samples stay on
                            // screen while the connection is remade.
                            CheckIsTcpconnectedToKVM();
                        }
                    } else {
                        showAlertDialog();
                    }
                } else {
                    showNoWifiAlertDialog();
                }
            }
        }
        // The flag is consumed, so only the one resume after a DISCONNECT takes the reconnect
        // branch.
        isBackFromAnotherActivity = false;
        // A pause that kept the connection also kept the receiver; it is registered once only.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("MESSAGE_COMMUNICATOR"));
        // Continues the stopwatch paused in onPause, so time spent on another screen is not
        // counted on the x axis.
        if (isInPlayMode)
            stopwatch.resume();
    }

    /**
     * Two paths. With isDisconnect true everything is torn down: receivers, singletons, temporary
     * table, plot and authentication flag. With it false, set by the folder or settings button,
     * the socket stays open and the device is only asked to stop transmitting. Either way the
     * retry timer is cancelled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The handshake flags are reset so the next resume redoes ping and measurement, and
        // isToPause stops showDialogAlert from raising panels while leaving.
        isToPause = true;
        isPingReceived = false;
        isMeasurementReceived = false;
        if (isDisconnect) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
            if (mConnectionManager != null)
                mConnectionManager.unRegisterReceiver();
            TcpClient.closeInstance();
            ConnectionManager.resetInstance();
            // Done before the charts are reset, so a later save cannot pick up samples of the
            // abandoned session.
            databaseHelper.deleteContentsinTemporaryTable();
            measurementChart.getData().clearValues();
            measurementChart.invalidate();
            if (ll_not_connected_dialog.getVisibility() == View.VISIBLE)
                ll_not_connected_dialog.setVisibility(View.GONE);
            // When the waveform was on screen, the measurement chart and its seconds label are
            // restored for the next start.
            if (waveFormChart.getVisibility() == View.VISIBLE) {
                waveFormChart.setVisibility(View.GONE);
                measurementChart.setVisibility(View.VISIBLE);
                tvXaxisLabel.setText(getString(R.string.time_sec));
            }
            clearArrayList();
            new PreferenceManager(mContext).setAuthentication(false);
        } else {
            // The socket is kept for the next screen, but the device is asked to stop streaming
            // frames while this screen is hidden.
            if (mTcpClient != null) {
                if (mTcpClient.isConnected())
                    mTcpClient.WriteCommand(TcpUtils.REQUEST_STOP_WIFI_TRANSMISSION);
            }
            if (isInPlayMode)
                stopwatch.pause();
            // The waveform request loop may still be waiting; its dialog is closed so it does not
            // stay over the next screen.
            dismissWaveformProgressDialog();
        }
        if (retryCoundownTimer != null)
            retryCoundownTimer.cancel();
        if (mTcpClient != null)
            if (mTcpClient.isConnected()) {
                // Passes the teardown choice on, so the client can tell a full disconnect from a
                // pause that keeps the link.
                mTcpClient.Disconnect(isDisconnect);
            }

        // Back to the default, so any later pause tears down unless a screen opener clears the
        // flag again.
        isDisconnect = true;
        stopThread();
    }

    /**
     * Only clears the field; a thread already started still makes its one post to the UI thread
     * and then sleeps 25 ms.
     */
    private synchronized void stopThread() {
        if (thread != null)
            thread = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TcpClient.closeInstance();
        ConnectionManager.resetInstance();
    }

    /**
     * Both progress dialogs share one style and spinner drawable. The temporary table is emptied
     * at startup so samples left from an earlier run are not saved with new ones.
     */
    private void setDefaults() {
        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.progress));
        waveformProgressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        waveformProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.progress));
        stopwatch = new Stopwatch();
        databaseHelper = new DatabaseHelper(mContext);
        databaseHelper.deleteContentsinTemporaryTable();
    }

    /**
     * Both measurement spinners share one adapter. Measurement 1 starts at position 4, which
     * setMeasurementData maps to the positive peak. Measurement 2 stays at 0, which maps to RMS.
     * Coupling starts at 1, so the DC subtraction that only position 0 triggers is off.
     */
    private void setSpinnerAdapters() {
        List<String> adapterList = Arrays.asList(getResources().getStringArray(R.array.measurementType));
        ArrayAdapter<String> measurementSpinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.item_spinner_measurement_type, adapterList);
        spMeasurement1.setAdapter(measurementSpinnerAdapter);
        spMeasurement2.setAdapter(measurementSpinnerAdapter);

        adapterList = Arrays.asList(getResources().getStringArray(R.array.CouplingType));
        ArrayAdapter<String> couplingSpinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.item_spinner_measurement_type, adapterList);
        spCoupling.setAdapter(couplingSpinnerAdapter);
        spMeasurement1.setSelection(4);
        spCoupling.setSelection(1);
    }

    /**
     * Every clickable view sends its clicks to onClick, which dispatches by view id.
     */
    private void setListeners() {
        btnFolder.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        graphPlay.setOnClickListener(this);
        graphRefresh.setOnClickListener(this);
        captureClose1.setOnClickListener(this);
        captureClose2.setOnClickListener(this);
        imgCapture.setOnClickListener(this);
        tvRms.setOnClickListener(this);
        tvAbsAvg.setOnClickListener(this);
        tvDc.setOnClickListener(this);
        btnSelectWifi.setOnClickListener(this);
        btnRetry.setOnClickListener(this);
        graph_Waveform.setOnClickListener(this);
    }

    private void initialization() {
        btnSettings = findViewById(R.id.btn_settings);
        btnSave = findViewById(R.id.btn_save);
        // Save stays disabled until play starts, because until then neither chart has anything to
        // save.
        setSaveBtnEnable(false);
        btnFolder = findViewById(R.id.btn_folder);
        tvAbsAvg = findViewById(R.id.tvAbsAvg);
        tvDc = findViewById(R.id.tvDc);
        tvRms = findViewById(R.id.tvRms);
        spMeasurement1 = findViewById(R.id.spMeasurement1);
        spMeasurement2 = findViewById(R.id.spMeasurement2);
        spCoupling = findViewById(R.id.sp_coupling);
        graphRefresh = findViewById(R.id.graph_refresh);
        graphPlay = findViewById(R.id.graph_play);
        captureClose1 = findViewById(R.id.captureClose1);
        captureClose2 = findViewById(R.id.captureClose2);
        capturedValue1 = findViewById(R.id.capturedValue1);
        capturedValue2 = findViewById(R.id.capturedValue2);
        measuredValue1 = findViewById(R.id.measuredValue1);
        measuredValue2 = findViewById(R.id.measuredValue2);
        ivBattery = findViewById(R.id.ivBattery);
        ivCharging = findViewById(R.id.ivCharging);
        ivCurrentFlash = findViewById(R.id.iv_current_flash);
        tvSsidValue = findViewById(R.id.tvSsidValue);
        factorLayout = findViewById(R.id.factorLayout);
        ll_not_connected_dialog = findViewById(R.id.ll_not_connected_dialog);
        btnSelectWifi = findViewById(R.id.btn_select_wifi);
        btnRetry = findViewById(R.id.btn_retry);
        imgCapture = findViewById(R.id.imgCapture);
        txtTitle = findViewById(R.id.txt_title);
        txtDescription = findViewById(R.id.txt_description);
        saveProgress = findViewById(R.id.saveProgress);
        graph_Waveform = findViewById(R.id.graph_Waveform);
        measurementChart = findViewById(R.id.measurementchart);
        waveFormChart = findViewById(R.id.waveformchart);
        tvXaxisLabel = findViewById(R.id.tv_xaxis_label);
    }

    /**
     * Single click handler for every button. Several cases are also run by code through
     * performClick, for example refresh and play from clearArrayList and save from the
     * connection-loss dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_folder:
                try {
                    // Saved results only open when at least one saved table exists. Clearing
                    // isDisconnect keeps the link through the coming onPause, and clearing
                    // isPingReceived makes the return pass through the handshake again.
                    if (!databaseHelper.getTableNameFromDb().isEmpty()) {
                        isDisconnect = false;
                        isPingReceived = false;
                        Intent intent = new Intent(this, SavedFilesActivity.class);
                        startActivity(intent);
                    } else
                        Toast.makeText(mContext, getString(R.string.empty_folder_alert), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
                break;

            // The panel is hidden and a retry dialog shown. The check waits one second, so the
            // dialog is on screen before the connection attempt starts.
            case R.id.btn_retry: {
                if (ll_not_connected_dialog.getVisibility() == View.VISIBLE)
                    ll_not_connected_dialog.setVisibility(View.GONE);
                showLoadingDialog(getString(R.string.retrying));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CheckIsTcpconnectedToKVM();
                    }
                }, 1000);
                break;
            }

            // The one-second delay lets any pending temporary-table insert finish. The visible
            // chart decides what is saved: the temporary table for the measurement plot, otherwise
            // a copy of the waveform samples, and nothing when no waveform has been parsed.
            case R.id.btn_save: {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (measurementChart.getVisibility() == View.VISIBLE)
                            new SaveData().execute();
                        else if (waveformNumbers != null) {
                            if (waveformNumbers.length != 0)
                                new SaveWaveformData().execute(new ArrayList<>(Arrays.asList(waveformNumbers)));
                        }
                    }
                }, 1000);
                break;
            }

            case R.id.btn_select_wifi:
                // The button's role depends on its label: showAlertDialog labels it settings and
                // opens the system Wi‑Fi page, while showNoWifiAlertDialog labels it enable and
                // turns Wi‑Fi on directly.
                if (btnSelectWifi.getText().toString().equals(getString(R.string.settings))) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    startActivityForResult(intent, 1);
                } else {
                    mConnectionManager.enableWifi();
                }
                if (ll_not_connected_dialog.getVisibility() == View.VISIBLE)
                    ll_not_connected_dialog.setVisibility(View.GONE);
                break;
            case R.id.btn_settings: {
                // Same as the folder button: the link is kept for the settings screen, and the
                // device information is passed along when it has been received.
                isDisconnect = false;
                isPingReceived = false;
                Intent intent = new Intent(this, SettingsActivity.class);
                if (deviceInformationModel != null)
                    intent.putExtra("DEVICE_INFORMATION", deviceInformationModel);
                startActivity(intent);
                break;
            }
            case R.id.captureClose1:
                capturedValue1.setVisibility(View.GONE);
                captureClose1.setVisibility(View.GONE);
                capturedValue1.setText("");
                break;
            case R.id.captureClose2:
                capturedValue2.setVisibility(View.GONE);
                captureClose2.setVisibility(View.GONE);
                capturedValue2.setText("");
                break;
            case R.id.graph_Waveform: {
                // Stops any ping or measurement loop before the waveform loop takes over the
                // shared timer.
                retryCoundownTimer.cancel();
                isWaveformDataReceived = false;
                graphRefresh.setVisibility(View.GONE);
                showWaveformLoadingDialog(getString(R.string.oscilloscope));
                // For 10 s, one tick per second, the oscilloscope request is resent until the flag
                // shows that a reply was parsed. onFinish waits 2 s more for a late reply before
                // it gives up with a toast.
                retryCoundownTimer = new CountDownTimer(10000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (isWaveformDataReceived) {
                            retryCoundownTimer.cancel();
                        } else {
                            try {
                                mTcpClient.WriteCommand(TcpUtils.REQUEST_KVM_OSCILLOSCOPE);
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isWaveformDataReceived) {
                                    dismissWaveformProgressDialog();
                                    Toast.makeText(mContext, getString(R.string.unable_to_fetch_waveform_data), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, 2000);
                    }
                }.start();
                break;
            }
            case R.id.graph_play:
                // Both branches first switch back to the measurement chart, so pressing play while
                // a waveform is shown returns to the time plot.
                graphRefresh.setVisibility(View.VISIBLE);
                waveFormChart.setVisibility(View.GONE);
                measurementChart.setVisibility(View.VISIBLE);
                tvXaxisLabel.setText(getString(R.string.time_sec));
                if (!isInPlayMode) {
                    isGraphStarted = true;
                    isInPlayMode = true;
                    setSaveBtnEnable(true);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    graphPlay.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_circle_outline_black_24dp));
                    // isPaused tells a first start, which begins at zero, from a resume, which
                    // keeps the elapsed time and so the x position.
                    if (!isPaused)
                        stopwatch.start();
                    else {
                        isPaused = false;
                        stopwatch.resume();
                    }
                } else {
                    stopwatch.pause();
                    graphPlay.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_circle_outline_black_24dp));
                    isInPlayMode = false;
                    isPaused = true;
                }
                break;
            case R.id.graph_refresh:
                // Play mode is switched off while the data, window bounds, extremes, stopwatch and
                // temporary table are reset, so a frame arriving meanwhile does not plot against
                // old state. It is then switched back on with a fresh stopwatch.
                boolean wasPlayMode = false;
                if (isInPlayMode) {
                    isInPlayMode = false;
                    wasPlayMode = true;
                }
                measurementChart.getData().clearValues();
                measurementChart.invalidate();
                timeXAxisInterval = 60;
                rmsMaxVal = 0;
                dcMaxVal = 0;
                mxAxis.setAxisMinimum(0);
                mxAxis.setAxisMaximum(60);
                graphRefresh.setVisibility(View.GONE);
                stopwatch.stop();
                databaseHelper.deleteContentsinTemporaryTable();
                setSaveBtnEnable(false);
                if (wasPlayMode) {
                    isInPlayMode = true;
                    stopwatch.start();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Save and refresh come back one second later, after the restarted
                            // plot has had time to get its first sample.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setSaveBtnEnable(true);
                                    graphRefresh.setVisibility(View.VISIBLE);
                                }
                            }, 1000);
                        }
                    });
                }
                break;
            case R.id.imgCapture:
                // Freezes the two current readings next to the live ones. Each close button hides
                // and empties one of them.
                capturedValue1.setText(measuredValue1.getText().toString().trim());
                capturedValue2.setText(measuredValue2.getText().toString().trim());
                capturedValue1.setVisibility(View.VISIBLE);
                capturedValue2.setVisibility(View.VISIBLE);
                captureClose1.setVisibility(View.VISIBLE);
                captureClose2.setVisibility(View.VISIBLE);
                break;

            // The three series toggles only act once a plot has started or been paused. Each one
            // flips its flag, its label background and its line's visibility; feedData reapplies
            // the flags on every sample.
            case R.id.tvAbsAvg:
                try {
                    if (isInPlayMode || isPaused) {
                        if (isAbsAvgActive) {
                            tvAbsAvg.setBackground(ContextCompat.getDrawable(this, R.drawable.drawable_unselected));
                            GraphUtils.setLinesetVisibility(absSet, false);
                            measurementChart.invalidate();
                            isAbsAvgActive = false;
                        } else {
                            tvAbsAvg.setBackground(ContextCompat.getDrawable(this, R.drawable.drawable_abs));
                            GraphUtils.setLinesetVisibility(absSet, true);
                            measurementChart.invalidate();
                            isAbsAvgActive = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.tvDc:
                try {
                    if (isInPlayMode || isPaused) {
                        if (isDcActive) {
                            tvDc.setBackground(ContextCompat.getDrawable(this, R.drawable.drawable_unselected));
                            GraphUtils.setLinesetVisibility(dcSet, false);
                            measurementChart.invalidate();
                            isDcActive = false;
                        } else {
                            tvDc.setBackground(ContextCompat.getDrawable(this, R.drawable.drawable_dc));
                            GraphUtils.setLinesetVisibility(dcSet, true);
                            measurementChart.invalidate();
                            isDcActive = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.tvRms:
                try {
                    if (isInPlayMode || isPaused) {
                        if (isRmsActive) {
                            tvRms.setBackground(ContextCompat.getDrawable(this, R.drawable.drawable_unselected));
                            GraphUtils.setLinesetVisibility(rmsSet, false);
                            measurementChart.invalidate();
                            isRmsActive = false;
                        } else {
                            tvRms.setBackground(ContextCompat.getDrawable(this, R.drawable.drawable_rms));
                            GraphUtils.setLinesetVisibility(rmsSet, true);
                            measurementChart.invalidate();
                            isRmsActive = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Shows the in-layout panel for a failed device connection, with retry visible and the Wi‑Fi
     * button labelled for system settings. It can be called from any thread.
     */
    private void showAlertDialog() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtDescription.setText(R.string.problemConnecting);
                    txtTitle.setText(R.string.cannotConnecttoKvm);
                    btnRetry.setVisibility(View.VISIBLE);
                    btnSelectWifi.setText(R.string.settings);
                    ll_not_connected_dialog.setVisibility(View.VISIBLE);
                }
            });
        } catch (NullPointerException e) {
            Dlog.e(TAG, e.getMessage());
        }
    }

    /**
     * Shows the same panel for Wi‑Fi being off, hiding retry because it cannot help until Wi‑Fi is
     * on.
     */
    private void showNoWifiAlertDialog() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtDescription.setText(R.string.please_enable_wifi);
                    txtTitle.setText(R.string.turn_on_wifi);
                    btnRetry.setVisibility(View.GONE);
                    btnSelectWifi.setText(R.string.enable);
                    ll_not_connected_dialog.setVisibility(View.VISIBLE);
                }
            });
        } catch (NullPointerException e) {
            Dlog.e(TAG, e.getMessage());
        }
    }

    /**
     * Skipped while the activity is finishing. An already open dialog keeps its text, so a retry
     * while connecting still shows the connecting message.
     */
    private void showLoadingDialog(final String des) {
        try {
            if (!((Activity) mContext).isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!progressDialog.isShowing()) {
                            progressDialog.setMessage(des);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Dlog.e(TAG, e.getMessage());
        }
    }

    /**
     * Posted to the UI thread so that TCP callbacks and timer ticks can call it.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
            }
        });
    }

    /**
     * Runs on the calling thread without posting, so it is only used from onClick on the UI
     * thread.
     */
    private void showWaveformLoadingDialog(final String des) {
        try {
            if (!((Activity) mContext).isFinishing()) {
                if (!waveformProgressDialog.isShowing()) {
                    waveformProgressDialog.setMessage(des);
                    waveformProgressDialog.setIndeterminate(true);
                    waveformProgressDialog.setCancelable(false);
                    waveformProgressDialog.show();
                }
            }
        } catch (Exception e) {
            Dlog.e(TAG, e.getMessage());
        }
    }

    private void dismissWaveformProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waveformProgressDialog != null)
                    if (waveformProgressDialog.isShowing())
                        waveformProgressDialog.dismiss();
            }
        });
    }

    @Override
    public void onConnectionRequested() {

    }

    /**
     * Lists scanned networks in a dialog. Cancel and picking an entry take the same next step:
     * connect when the socket is closed, otherwise send a ping to restart the handshake.
     */
    private void alertWifiScanList(final List<String> list) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
                    builderSingle.setTitle(R.string.selectOne);
                    builderSingle.setCancelable(false);
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this,
                            android.R.layout.select_dialog_singlechoice);
                    arrayAdapter.addAll(list);
                    builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!mTcpClient.isConnected())
                                CheckIsTcpconnectedToKVM();
                            else if (mTcpClient.isConnected()) {
                                mTcpClient.WriteCommand(TcpUtils.REQUEST_PING);
                            }
                            dialog.dismiss();
                        }
                    });
                    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!mTcpClient.isConnected())
                                CheckIsTcpconnectedToKVM();
                            else if (mTcpClient.isConnected()) {
                                mTcpClient.WriteCommand(TcpUtils.REQUEST_PING);
                            }
                            dialog.dismiss();
                        }
                    });
                    wifiListAlertDialog = builderSingle.create();
                    wifiListAlertDialog.show();
                    alertDialogArrayList.add(wifiListAlertDialog);
                }
            });
        } catch (Exception e) {
            Dlog.e(TAG, e.getMessage());
        }
    }

    /**
     * Binds the process to the device's network on Lollipop and later, then picks the next step:
     * measurement when the ping is already confirmed, the ping loop when only the socket is open,
     * or a connection attempt. When the phone is not on the device's network it raises the alert
     * instead.
     */
    private void CheckIsTcpconnectedToKVM() {
        if (mConnectionManager.isConnectedToKvmW()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mConnectionManager.bindNetwork();
            if (mTcpClient.isConnected()) {
                if (isPingReceived)
                    sendMeasurementCommand();
                else
                    verifyConnectivityThroughPing();
            } else if (!mTcpClient.isConnected()) {
                mTcpClient.Connect(false);
            }
        } else
            showDialogAlert();
    }

    /**
     * The running retry loop is stopped, because a new connection attempt will start its own loop.
     */
    @Override
    public void onWifiTurnedOn() {
        if (retryCoundownTimer != null)
            retryCoundownTimer.cancel();
        showLoadingDialog(getString(R.string.connecting));
        CheckIsTcpconnectedToKVM();
    }

    @Override
    public void onWifiTurnedOff() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogAlert();
            }
        });
    }

    @Override
    public void onDeviceConnected() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mTcpClient != null) {
                    if (!mTcpClient.isConnected())
                        CheckIsTcpconnectedToKVM();
                    else
                        verifyConnectivityThroughPing();
                }
            }
        }, 2000);
    }

    @Override
    public void onAlreadyConnected() {
        mTcpClient.Connect(false);
    }

    @Override
    public void onUnableToFindSecurityType() {
        onConnectionerror();
    }

    @Override
    public void onSsidNotFound() {
        Dlog.i("onSsidNotFound", "onSsidNotFound");
    }

    @Override
    public void onScanResults(List<String> list) {
        if (list.isEmpty()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, 1);
        } else {
            alertWifiScanList(list);
        }
    }

    @Override
    public void onErrorConnectingWiFi() {

    }

    @Override
    public void onConnectionerror() {
        dismissProgressDialog();
        isMeasurementReceived = false;
        isPingReceived = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dlog.e("onConnectionerror", "Something went wrong");
                measurementChart.getData().clearValues();
                measurementChart.invalidate();
                if (factorLayout.getVisibility() == View.VISIBLE)
                    factorLayout.setVisibility(View.GONE);
                if (imgCapture.getVisibility() == View.VISIBLE)
                    imgCapture.setVisibility(View.GONE);
                if (btnSave.getVisibility() == View.VISIBLE)
                    btnSave.setVisibility(View.GONE);
                if (graphPlay.getVisibility() == View.VISIBLE)
                    graphPlay.setVisibility(View.GONE);
                if (graph_Waveform.getVisibility() == View.VISIBLE)
                    graph_Waveform.setVisibility(View.GONE);
                if (graphRefresh.getVisibility() == View.VISIBLE)
                    graphRefresh.setVisibility(View.GONE);
                if (isGraphStarted) {
                    isGraphStartedConnectionError = true;
                    Helper.showAlertDialog(mContext, getString(R.string.your_data_may_get_lost), getString(R.string.save_alert),
                            getString(R.string.yes), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    btnSave.performClick();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearArrayList();
                                }
                            }, false);
                } else
                    clearArrayList();
                showDialogAlert();
            }
        });
    }

    /**
     * Goes through the buttons so their state changes happen too. Play is clicked only when
     * playing, which pauses it, and refresh then clears the chart, stopwatch, temporary table and
     * save button. After that the plot is marked as not started.
     */
    private void clearArrayList() {
        if (isInPlayMode)
            graphPlay.performClick();
        graphRefresh.performClick();
        isInPlayMode = false;
        databaseHelper.deleteContentsinTemporaryTable();
        isGraphStartedConnectionError = false;
        isGraphStarted = false;
    }

    @Override
    public void onConnectionTimeout(int count) {
        if (count < 3) {
            mTcpClient.Connect(true);
        } else {
            dismissProgressDialog();
            showDialogAlert();
        }
    }

    @Override
    public void onConnectSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ll_not_connected_dialog.getVisibility() == View.VISIBLE)
                    ll_not_connected_dialog.setVisibility(View.GONE);
                verifyConnectivityThroughPing();
            }
        });
    }

    /**
     * These acknowledgement callbacks do nothing themselves; each forwards its type and ACK flag
     * as a local broadcast for whichever screen sent the command.
     */
    @Override
    public void onDeviceLedGlowResponseReceived(boolean isACK) {
        sendMessage(ResponseTypeEnum.ON_DEVICE_LED_GLOW_RESPONSE_RECEIVED, isACK);
    }

    @Override
    public void onSetDeviceSerialNumberResponseReceived(boolean isACK) {
        sendMessage(ResponseTypeEnum.ON_SET_DEVICE_SERIALNUMBER_RESPONSE_RECEIVED, isACK);
        Dlog.i("TYPE_SET_DEVICE_SERIAL_NUMBER", "isAck");
    }

    @Override
    public void onCalibrationResponseReceived(boolean isACK) {
        sendMessage(ResponseTypeEnum.ON_CALIBRATION_RESPONSE_RECEIVED, isACK);
    }

    @Override
    public void onGetDeviceInformationResponseReceived(DeviceInformationModel model) {
        isPingReceived = true;
        deviceInformationModel = model;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isMeasurementReceived)
                    sendMeasurementCommand();
                if (factorLayout.getVisibility() == View.GONE)
                    factorLayout.setVisibility(View.VISIBLE);
                if (imgCapture.getVisibility() == View.GONE)
                    imgCapture.setVisibility(View.VISIBLE);
                if (btnSave.getVisibility() == View.GONE)
                    btnSave.setVisibility(View.VISIBLE);
                if (graphPlay.getVisibility() == View.GONE)
                    graphPlay.setVisibility(View.VISIBLE);
                if (graph_Waveform.getVisibility() == View.GONE)
                    graph_Waveform.setVisibility(View.VISIBLE);
                ll_not_connected_dialog.setVisibility(View.GONE);
                if (deviceInformationModel.isCharging())
                    ivCharging.setVisibility(View.VISIBLE);
                else
                    ivCharging.setVisibility(View.GONE);
                // Header text: the kvm_W_ string, the LED colour name for the flash value, '_' and
                // the serial number.
                String kvm = getString(R.string.kvm_W_) + Helper.getLedGlowColor(deviceInformationModel.getmFlashValue()) + "_" + deviceInformationModel.getSerialNo();
                ivCurrentFlash.setImageDrawable(Helper.getLedGlowColorDrawable(mContext, deviceInformationModel.getmFlashValue()));
                tvSsidValue.setText(kvm);
                try {
                    // A battery value that is not a whole number throws here, which leaves the
                    // battery icon at its previous level; the log line after it is skipped too.
                    ivBattery.setImageLevel(Integer.parseInt(deviceInformationModel.getBatteryPercentage()));
                    Dlog.i(
                            "GetDeviceInformation",
                            deviceInformationModel.getmFlashValue() + deviceInformationModel.getSerialNo() +
                                    deviceInformationModel.getFirmwareVersion() + deviceInformationModel.getAcCalibration() +
                                    deviceInformationModel.getDcCalibration() + deviceInformationModel.getBatteryPercentage() +
                                    deviceInformationModel.isCharging() + deviceInformationModel.getKvmSerialno() +
                                    deviceInformationModel.getKvmCalDate()
                    );
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onMeasurementDataResponseReceived(MeasurementDataModel model) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();

                // The first frame after a confirmed ping sets the flag that stops the measurement
                // retry loop on its next tick.
                if (isPingReceived && !isMeasurementReceived) {
                    isMeasurementReceived = true;
                }

                String
                        peakPos = "", peakNeg = "", freq = "", rms = "", dc = "", absAvg = "";

                // Readings are rounded by size: three decimals inside (-10, 10), two inside (-100,
                // 100), one otherwise. For example 5.4321 becomes "5.432", 12.3456 becomes "12.35"
                // and 150.27 becomes "150.3". The same bands apply to DC, both peaks and absolute
                // average.
                if (Float.parseFloat(model.getmRms()) < 10 && Float.parseFloat(model.getmRms()) > -10)
                    rms = String.valueOf(dfThreeDecimalFormat.format(Float.parseFloat(model.getmRms())));
                else if (Float.parseFloat(model.getmRms()) < 100 && Float.parseFloat(model.getmRms()) > -100)
                    rms = String.valueOf(dfTwoDecimalFormat.format(Float.parseFloat(model.getmRms())));
                else
                    rms = String.valueOf(dfOneDecimalFormat.format(Float.parseFloat(model.getmRms())));

                if (Float.parseFloat(model.getmDc()) < 10 && Float.parseFloat(model.getmDc()) > -10)
                    dc = String.valueOf(dfThreeDecimalFormat.format(Float.parseFloat(model.getmDc())));
                else if (Float.parseFloat(model.getmDc()) < 100 && Float.parseFloat(model.getmDc()) > -100)
                    dc = String.valueOf(dfTwoDecimalFormat.format(Float.parseFloat(model.getmDc())));
                else
                    dc = String.valueOf(dfOneDecimalFormat.format(Float.parseFloat(model.getmDc())));

                if (Float.parseFloat(model.getmPeakPositive()) < 10 && Float.parseFloat(model.getmPeakPositive()) > -10)
                    peakPos = String.valueOf(dfThreeDecimalFormat.format(Float.parseFloat(model.getmPeakPositive())));
                else if (Float.parseFloat(model.getmPeakPositive()) < 100 && Float.parseFloat(model.getmPeakPositive()) > -100)
                    peakPos = String.valueOf(dfTwoDecimalFormat.format(Float.parseFloat(model.getmPeakPositive())));
                else
                    peakPos = String.valueOf(dfOneDecimalFormat.format(Float.parseFloat(model.getmPeakPositive())));

                if (Float.parseFloat(model.getmPeakNegative()) < 10 && Float.parseFloat(model.getmPeakNegative()) > -10)
                    peakNeg = String.valueOf(dfThreeDecimalFormat.format(Float.parseFloat(model.getmPeakNegative())));
                else if (Float.parseFloat(model.getmPeakNegative()) < 100 && Float.parseFloat(model.getmPeakNegative()) > -100)
                    peakNeg = String.valueOf(dfTwoDecimalFormat.format(Float.parseFloat(model.getmPeakNegative())));
                else
                    peakNeg = String.valueOf(dfOneDecimalFormat.format(Float.parseFloat(model.getmPeakNegative())));

                if (Float.parseFloat(model.getmAbsAvg()) < 10 && Float.parseFloat(model.getmAbsAvg()) > -10)
                    absAvg = String.valueOf(dfThreeDecimalFormat.format(Float.parseFloat(model.getmAbsAvg())));
                else if (Float.parseFloat(model.getmAbsAvg()) < 100 && Float.parseFloat(model.getmAbsAvg()) > -100)
                    absAvg = String.valueOf(dfTwoDecimalFormat.format(Float.parseFloat(model.getmAbsAvg())));
                else
                    absAvg = String.valueOf(dfOneDecimalFormat.format(Float.parseFloat(model.getmAbsAvg())));

                // Frequency always gets two decimals, whatever its size.
                freq = String.valueOf(dfTwoDecimalFormat.format(Float.parseFloat(model.getmFrequency())));
                Dlog.e("MeasurementDataResponse", "flash:" + model.getmFlashValue() + " peakposi: " + model.getmPeakPositive()
                        + " peakneg: " + model.getmPeakNegative() + " freq: " + model.getmFrequency() + " rms: " + model.getmRms()
                        + " dc: " + model.getmDc() + " absavg: " + model.getmAbsAvg() + " cf: " + model.getmCf());

                // Coupling position 0 removes the DC part. RMS loses the absolute DC, both peaks
                // lose the signed DC, and DC itself becomes 0. For example rms 5.000, dc 1.200 and
                // peakPos 6.500 become 3.800, 0.000 and 5.300, which are then rounded again by the
                // same bands.
                if (spCoupling.getSelectedItemPosition() == 0) {
                    float
                            rmsFloat = Float.parseFloat(rms),
                            dcFloat = Float.parseFloat(dc),
                            peakPosFloat = Float.parseFloat(peakPos),
                            peakNegFloat = Float.parseFloat(peakNeg);
                    rmsFloat = rmsFloat - Math.abs(Float.parseFloat(dc));
                    dcFloat = dcFloat - Float.parseFloat(dc);
                    peakPosFloat = peakPosFloat - Float.parseFloat(dc);
                    peakNegFloat = peakNegFloat - Float.parseFloat(dc);
                    if (rmsFloat < 10 && rmsFloat > -10)
                        rms = String.valueOf(dfThreeDecimalFormat.format(rmsFloat));
                    else if (rmsFloat < 100 && rmsFloat > -100)
                        rms = String.valueOf(dfTwoDecimalFormat.format(rmsFloat));
                    else
                        rms = String.valueOf(dfOneDecimalFormat.format(rmsFloat));
                    if (dcFloat < 10 && dcFloat > -10)
                        dc = String.valueOf(dfThreeDecimalFormat.format(dcFloat));
                    else if (dcFloat < 100 && dcFloat > -100)
                        dc = String.valueOf(dfTwoDecimalFormat.format(dcFloat));
                    else
                        dc = String.valueOf(dfOneDecimalFormat.format(dcFloat));
                    if (peakPosFloat < 10 && peakPosFloat > -10)
                        peakPos = String.valueOf(dfThreeDecimalFormat.format(peakPosFloat));
                    else if (peakPosFloat < 100 && peakPosFloat > -100)
                        peakPos = String.valueOf(dfTwoDecimalFormat.format(peakPosFloat));
                    else
                        peakPos = String.valueOf(dfOneDecimalFormat.format(peakPosFloat));
                    if (peakNegFloat < 10 && peakNegFloat > -10)
                        peakNeg = String.valueOf(dfThreeDecimalFormat.format(peakNegFloat));
                    else if (peakNegFloat < 100 && peakNegFloat > -100)
                        peakNeg = String.valueOf(dfTwoDecimalFormat.format(peakNegFloat));
                    else
                        peakNeg = String.valueOf(dfOneDecimalFormat.format(peakNegFloat));
                }

                // Only a frame with every value in range is shown and plotted: RMS and frequency
                // non-negative, RMS below 999.9, frequency at most 1000, the signed values inside
                // (-999.9, 999.9), crest factor between 0 and 999.9. Any value out of range blanks
                // both readings to "--", and the sample is not plotted.
                if (Float.parseFloat(rms) >= 0 && Float.parseFloat(rms) < 999.9 &&
                        Float.parseFloat(dc) > -999.9 && Float.parseFloat(dc) < 999.9 &&
                        Float.parseFloat(peakPos) > -999.9 && Float.parseFloat(peakPos) < 999.9 &&
                        Float.parseFloat(peakNeg) > -999.9 && Float.parseFloat(peakNeg) < 999.9 &&
                        Float.parseFloat(freq) >= 0 && Float.parseFloat(freq) <= 1000 &&
                        Float.parseFloat(absAvg) > -999.9 && Float.parseFloat(absAvg) < 999.9 &&
                        Float.parseFloat(model.getmCf()) >= 0 && Float.parseFloat(model.getmCf()) <= 999.9
                ) {
                    measuredValue1.setText(setMeasurementData(spMeasurement1.getSelectedItemPosition(),
                            peakPos, peakNeg, freq, rms, dc, absAvg, model.getmCf()));
                    measuredValue2.setText(setMeasurementData(spMeasurement2.getSelectedItemPosition(),
                            peakPos, peakNeg, freq, rms, dc, absAvg, model.getmCf()));
                    // Readings refresh on every frame, but samples join the plot and the temporary
                    // table only while in play mode.
                    if (isInPlayMode)
                        setgraphData(rms, dc, absAvg, peakPos, peakNeg);
                } else {
                    measuredValue1.setText("--");
                    measuredValue2.setText("--");
                }

                Dlog.i("measured value1", measuredValue1.getText().toString());
                Dlog.i("measured value2", measuredValue2.getText().toString());
            }
        });
    }

    /**
     * The same formatted strings feed the chart at once and are written to the temporary table on
     * a background task. Both take their time from the stopwatch separately.
     */
    private void setgraphData(String rms, String dc, String absAvg, String peakPos, String peakNeg) {
        feedData(rms, dc, absAvg);
        new UpdateDataInTempDatabase().execute(rms, dc, absAvg, peakPos, peakNeg);
    }

    /**
     * Resets the window and extremes and gives the chart a fresh empty LineData, so earlier series
     * are dropped. Touch, drag and zoom are off, and the x axis starts as 0–60 s with four forced
     * labels.
     */
    void setUpMeasurementGraph() {
        timeXAxisInterval = 60;
        rmsMaxVal = 0;
        dcMaxVal = 0;

        measurementChart.getDescription().setEnabled(false);
        measurementChart.getLegend().setEnabled(false);

        measurementChart.setTouchEnabled(false);
        measurementChart.setDragEnabled(false);
        measurementChart.setScaleEnabled(false);
        measurementChart.setDrawGridBackground(false);
        measurementChart.setPinchZoom(false);
        measurementChart.setExtraOffsets(4f, 10f, 10f, 8f);

        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);
        measurementChart.setData(data);

        mxAxis = measurementChart.getXAxis();
        mxAxis.setTextColor(Color.WHITE);
        if (GraphUtils.isTablet(this))
            mxAxis.setTextSize(getResources().getDimension(R.dimen._6ssp));
        else
            mxAxis.setTextSize(getResources().getDimension(R.dimen._4ssp));
        mxAxis.setDrawGridLines(true);
        mxAxis.setLabelCount(4, true);
        mxAxis.setAxisMinimum(0f);
        mxAxis.setAxisMaximum(60f);
        mxAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        mxAxis.setEnabled(true);

        myAxis = measurementChart.getAxisLeft();
        myAxis.setTextColor(Color.WHITE);
        if (GraphUtils.isTablet(this)) {
            myAxis.setTextSize(getResources().getDimension(R.dimen._6ssp));
        } else
            myAxis.setTextSize(getResources().getDimension(R.dimen._4ssp));
        myAxis.setDrawGridLines(true);
        myAxis.setAxisLineWidth(1.7f);
        myAxis.setAxisLineColor(Color.WHITE);
        myAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        myAxis.setLabelCount(8, false);
        // A white line at y = 0 marks the zero level, drawn in the same width as the axis line.
        LimitLine ll = new LimitLine(0f, "");
        ll.setLineWidth(1.7f);
        ll.setLineColor(Color.WHITE);
        myAxis.addLimitLine(ll);
        // Starting range is ±4. feedData overwrites it with the first sample.
        myAxis.setAxisMaximum(4);
        myAxis.setAxisMinimum(-4);
        myAxis.setEnabled(true);
        measurementChart.getAxisRight().setEnabled(false);

        // Hides the label at the window's left edge, so from the second window on the previous
        // window's end is not labelled twice. For example with 0–60 and labels at 0, 20, 40, 60,
        // the 0 label is blank.
        mxAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                if (value < timeXAxisInterval) {
                    if (axis.getAxisMinimum() == value)
                        return "";
                }
                return Integer.toString((int) value);
            }
        });

        myAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return String.valueOf(chartFormat.format(value));
            }
        });
    }

    /**
     * Drawing happens on the UI thread via a short helper thread that posts one update and sleeps
     * 25 ms. The update makes sure the three sets exist, applies the toggle flags, moves the x
     * window and adjusts the y axis from the window's extremes, then adds one entry per set while
     * the stopwatch runs.
     */
    private void feedData(final String rms, final String dc, final String abs) {
        stopThread();
        final Runnable runnable = new Runnable() {
            public void run() {
                LineData data = measurementChart.getData();
                if (data != null) {
                    rmsSet = data.getDataSetByIndex(0);
                    dcSet = data.getDataSetByIndex(1);
                    absSet = data.getDataSetByIndex(2);

                    // Sets are created only when missing, in the order RMS, DC, absolute average,
                    // which fixes the indices 0, 1 and 2 used by addEntry below.
                    if (rmsSet == null) {
                        rmsSet = GraphUtils.createRMSSet();
                        data.addDataSet(rmsSet);
                    }
                    if (dcSet == null) {
                        dcSet = GraphUtils.createDCSet();
                        data.addDataSet(dcSet);
                    }
                    if (absSet == null) {
                        absSet = GraphUtils.createABSAvgSet();
                        data.addDataSet(absSet);
                    }

                    Long currentTime = stopwatch.getTotalElapsedTimeSecs();
                    float
                            rmsVal = Float.parseFloat(rms),
                            dcVal = Float.parseFloat(dc),
                            absVal = Float.parseFloat(abs);
                    // Without an elapsed time there is no x value, so the sample is dropped before
                    // any axis change.
                    if (currentTime == null) return;
                    if (isRmsActive)
                        GraphUtils.setLinesetVisibility(rmsSet, true);
                    else
                        GraphUtils.setLinesetVisibility(rmsSet, false);
                    if (isDcActive)
                        GraphUtils.setLinesetVisibility(dcSet, true);
                    else
                        GraphUtils.setLinesetVisibility(dcSet, false);
                    if (isAbsAvgActive)
                        GraphUtils.setLinesetVisibility(absSet, true);
                    else
                        GraphUtils.setLinesetVisibility(absSet, false);

                    // move on to the next 60-second window and reset the tracked extremes
                    if (currentTime >= timeXAxisInterval) {
                        // For example at 61 s with interval 60, the axis becomes 60–120 and the
                        // new interval is 120. The first sample of the new window then sets the y
                        // range through GraphUtils.
                        mxAxis.setAxisMinimum(timeXAxisInterval);
                        timeXAxisInterval += 60;
                        mxAxis.setAxisMaximum(timeXAxisInterval);
                        rmsMaxVal = 0;
                        dcMaxVal = 0;
                        GraphUtils.setMax(rmsVal, myAxis);
                        GraphUtils.setMin(dcVal, myAxis);
                    }
                    // Each new RMS peak in the window is passed to GraphUtils.setMax for the left
                    // axis.
                    if (rmsVal > rmsMaxVal) {
                        rmsMaxVal = rmsVal;
                        GraphUtils.setMax(rmsVal, myAxis);
                    }
                    // While no negative DC has been seen in this window, the axis floor is pinned
                    // at 0.
                    if (dcMaxVal == 0) {
                        myAxis.resetAxisMinimum();
                        myAxis.setAxisMinimum(0);
                    }
                    // dcMaxVal starts at 0, so only a DC reading below zero and below every
                    // earlier one moves the floor.
                    if (dcVal < dcMaxVal) {
                        dcMaxVal = dcVal;
                        GraphUtils.setMin(dcVal, myAxis);
                    }
                    // add entry to dataset
                    if (stopwatch.isRunning()) {
                        data.addEntry(new Entry(currentTime, rmsVal), 0);
                        data.addEntry(new Entry(currentTime, dcVal), 1);
                        data.addEntry(new Entry(currentTime, absVal), 2);
                    }


                    data.notifyDataChanged();
                    // let the chart know it's data has changed
                    measurementChart.notifyDataSetChanged();
                    measurementChart.invalidate();
                }
            }
        };

        // Each sample starts its own thread, which posts the update to the UI thread once.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(runnable);
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Maps a spinner position to display text: 0 RMS, 1 DC, 2 absolute average, 3 crest factor
     * without unit, 4 and 5 the peaks, 6 frequency in Hz, 7 and 8 each peak divided by √2. Any
     * other position gives an empty string.
     */
    private String setMeasurementData(int positon, String peakPos, String peakNeg, String freq, String rms, String dc, String absAvg, String cf) {
        if (positon == 0)
            return rms + getString(R.string.kV);
        else if (positon == 1)
            return dc + getString(R.string.kV);
        else if (positon == 2)
            return absAvg + getString(R.string.kV);
        else if (positon == 3)
            return cf;
        else if (positon == 4)
            return peakPos + getString(R.string.kV);
        else if (positon == 5)
            return peakNeg + getString(R.string.kV);
        else if (positon == 6) {
            double freq_dec = Double.parseDouble(freq);
            // Locale.US keeps '.' as separator; the value already has two decimals, so this only
            // fixes the format.
            freq = String.format(Locale.US, "%.2f", freq_dec);
            return freq + getString(R.string.Hz);
        } else if (positon == 7) {
            // Rounded by the same size bands as the other readings. For example peakPos "200.0"
            // gives 141.42…, which is at least 100, so "%.01f" gives "141.4" before the kV unit.
            double pk = Double.parseDouble(peakPos) / Math.sqrt(2);
            String f = "%.03f";
            if (pk >= 100 || pk <= -100)
                f = "%.01f";
            else if (pk >= 10 || pk <= -10)
                f = "%.02f";
            return String.format(Locale.US, f, pk) + getString(R.string.kV);
        } else if (positon == 8) {
            double pk = Double.parseDouble(peakNeg) / Math.sqrt(2);
            String f = "%.03f";
            if (pk >= 100 || pk <= -100)
                f = "%.01f";
            else if (pk >= 10 || pk <= -10)
                f = "%.02f";
            return String.format(Locale.US, f, pk) + getString(R.string.kV);
        }
        return "";
    }

    @Override
    public void onConfigureWifiSsidResponseReceived(boolean isACK) {
        sendMessage(ResponseTypeEnum.ON_CONFIGURE_WIFI_SSID_RESPONSE_RECEIVED, isACK);
    }

    @Override
    public void onReceivingConnectionerror() {

    }

    @Override
    public void onBatteryStatusResponseReceived(final String battPer, final boolean isCharging) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ivBattery.setImageLevel(Integer.parseInt(battPer));
                    if (isCharging)
                        ivCharging.setVisibility(View.VISIBLE);
                    else
                        ivCharging.setVisibility(View.GONE);
                    if (isPingReceived && !isMeasurementReceived)
                        sendMeasurementCommand();
                    else if (!isPingReceived)
                        mTcpClient.WriteCommand(TcpUtils.REQUEST_PING);
                } catch (NumberFormatException e) {
                    Dlog.e(TAG, e.getMessage());
                }
            }
        });
    }

    @Override
    public void onSetKvmSerialNumberResponseReceived(boolean isACK) {
        sendMessage(ResponseTypeEnum.ON_SET_KVM_SERIAL_NUMBER_RESPONSE_RECEIVED, isACK);
    }

    @Override
    public void onGetKvmOffsetResponseReceived(boolean isACK) {
        sendMessage(ResponseTypeEnum.ON_GET_KVM_OFFSET_RESPONSE_RECEIVED, isACK);
    }

    @Override
    public void onKvmBoardResetResponseReceived(boolean isACK) {
        sendMessage(ResponseTypeEnum.ON_KVM_BOARD_RESET_RESPONSE_RECEIVED, isACK);
    }

    @Override
    public void onStopMeasurementResponseReceived(boolean isACK) {
        if (isInPlayMode)
            stopwatch.pause();
    }

    @Override
    public void onKvmOscilloscopeResponseReceived(float waveFormLength, final String waveformData) {
        if (!isWaveformDataReceived)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isInPlayMode) {
                            graphPlay.performClick();
                        }
                        // The text is cut at the first occurrence of this one-byte marker, so only
                        // the part before it is split into numbers.
                        byte[] startByte = new byte[]{16};
                        MainActivity.this.waveformData = waveformData;
                        try {
                            String str = new String(startByte, "UTF-8");
                            Dlog.i("startbyte", str);
                            if (waveformData.contains(str)) {
                                Dlog.e("contain", waveformData.indexOf(str) + "");
                                MainActivity.this.waveformData = waveformData.substring(0, waveformData.indexOf(str));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        tvXaxisLabel.setText(getString(R.string.time_millisec));
                        // Set before parsing, which tells the request loop that a reply came and
                        // stops it on its next tick.
                        isWaveformDataReceived = true;
                        loadWaveformGraphData(waveFormLength);
                        graphRefresh.setVisibility(View.GONE);
                        measurementChart.setVisibility(View.GONE);
                        waveFormChart.setVisibility(View.VISIBLE);
                        setSaveBtnEnable(true);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        graph_Waveform.performClick();
                    }
                }
            });
    }

    /**
     * Same look as the measurement chart, but the x axis has five forced label positions and no
     * fixed range. The y range is set per waveform, and the x labels are replaced in
     * loadWaveformGraphData.
     */
    void setUpWaveFormGraph() {
        waveFormChart.getDescription().setEnabled(false);
        waveFormChart.getLegend().setEnabled(false);

        waveFormChart.setTouchEnabled(false);
        waveFormChart.setDragEnabled(false);
        waveFormChart.setScaleEnabled(false);
        waveFormChart.setDrawGridBackground(false);
        waveFormChart.setPinchZoom(false);
        waveFormChart.setExtraOffsets(4f, 10f, 10f, 8f);

        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);
        waveFormChart.setData(data);

        wxAxis = waveFormChart.getXAxis();
        wxAxis.setTextColor(Color.WHITE);
        if (GraphUtils.isTablet(this))
            wxAxis.setTextSize(getResources().getDimension(R.dimen._14ssp));
        else
            wxAxis.setTextSize(getResources().getDimension(R.dimen._4ssp));
        wxAxis.setDrawGridLines(true);
        wxAxis.setLabelCount(5, true);
        wxAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        wxAxis.setEnabled(true);

        wyAxis = waveFormChart.getAxisLeft();
        wyAxis.setTextColor(Color.WHITE);
        if (GraphUtils.isTablet(this)) {
            wyAxis.setTextSize(getResources().getDimension(R.dimen._14ssp));
        } else
            wyAxis.setTextSize(getResources().getDimension(R.dimen._4ssp));
        wyAxis.setDrawGridLines(true);
        wyAxis.setAxisLineWidth(1.7f);
        wyAxis.setAxisLineColor(Color.WHITE);
        wyAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        LimitLine ll = new LimitLine(0f, "");
        ll.setLineWidth(1.7f);
        ll.setLineColor(Color.WHITE);
        wyAxis.addLimitLine(ll);
        wyAxis.setEnabled(true);
        waveFormChart.getAxisRight().setEnabled(false);

        wyAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return String.valueOf(chartFormat.format(value));
            }
        });
    }

    /**
     * The four label values are the waveform length at ¼, ½, ¾ and 1, each divided by 42.5. For
     * example a length of 850 gives 5, 10, 15 and 20.
     */
    void loadWaveformGraphData(float waveFormLength) {
        double pos1 = waveFormLength / 4 / 42.5;
        double pos2 = waveFormLength / 2 / 42.5;
        double pos3 = waveFormLength * 3 / 4 / 42.5;
        double pos4 = waveFormLength / 42.5;

        final LineData data = waveFormChart.getData();
        data.clearValues();
        waveFormChart.invalidate();

        dismissWaveformProgressDialog();
        // The raw text is cut into 6‑character pieces by GraphUtils; an empty or null result
        // leaves the chart cleared.
        waveformNumbers = GraphUtils.splitStringEvery(waveformData, 6);
        if (waveformNumbers != null) {
            if (waveformNumbers.length != 0) {
                wyAxis.resetAxisMaximum();
                wyAxis.resetAxisMinimum();
                // The y range is made symmetric around zero using the larger magnitude. For
                // example max 4 and min 1 give ±4; max −1 and min −6 give ±6; max 3.2 and min −5.1
                // give ±5.1. A zero extreme takes the mixed branch.
                Float maxVal = Collections.max(Arrays.asList(waveformNumbers));
                Float minVal = Collections.min(Arrays.asList(waveformNumbers));
                if (maxVal > 0 && minVal > 0) {
                    if (maxVal > minVal) {
                        GraphUtils.setMax(maxVal, wyAxis);
                        GraphUtils.setMin(-maxVal, wyAxis);
                    } else {
                        GraphUtils.setMax(minVal, wyAxis);
                        GraphUtils.setMin(-minVal, wyAxis);
                    }
                } else if (maxVal < 0 && minVal < 0) {
                    if (maxVal < minVal) {
                        GraphUtils.setMax(-maxVal, wyAxis);
                        GraphUtils.setMin(maxVal, wyAxis);
                    } else {
                        GraphUtils.setMax(-minVal, wyAxis);
                        GraphUtils.setMin(minVal, wyAxis);
                    }
                } else {
                    if (minVal < 0)
                        minVal = -minVal;
                    if (maxVal > minVal) {
                        GraphUtils.setMax(maxVal, wyAxis);
                        GraphUtils.setMin(-maxVal, wyAxis);
                    } else {
                        GraphUtils.setMax(minVal, wyAxis);
                        GraphUtils.setMin(-minVal, wyAxis);
                    }
                }
                if (data != null) {
                    waveformSet = data.getDataSetByIndex(0);
                    if (waveformSet == null) {
                        waveformSet = GraphUtils.createWaveFormSet();
                        data.addDataSet(waveformSet);
                    }

                    // Samples are plotted against their index, so the x axis runs from 0 to the
                    // sample count minus 1.
                    final ArrayList<Entry> e = new ArrayList<>();
                    for (int i = 0; i < waveformNumbers.length; i++) {
                        e.add(new Entry(i, waveformNumbers[i]));
                    }

                    LineDataSet setXDisp = ((LineDataSet) waveformSet);
                    // New values replace the old ones in the existing set, so repeated waveforms
                    // reuse index 0.
                    setXDisp.setValues(e);

                    data.notifyDataChanged();

                    // let the chart know it's data has changed
                    waveFormChart.animateX(3000);
                    waveFormChart.notifyDataSetChanged();
                    waveFormChart.invalidate();
                }
                // The five current label positions are read here and matched exactly in the
                // formatter. The first gets no text and the other four show the rounded pos1–pos4.
                final float
                        xLabelPos1 = wxAxis.mEntries[0],
                        xLabelPos2 = wxAxis.mEntries[1],
                        xLabelPos3 = wxAxis.mEntries[2],
                        xLabelPos4 = wxAxis.mEntries[3],
                        xLabelPos5 = wxAxis.mEntries[4];
                wxAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getAxisLabel(float value, AxisBase axis) {
                        if (value == xLabelPos1) {
                            return "";
                        } else if (value == xLabelPos2)
                            return String.valueOf(Math.round(Double.parseDouble(dfThreeDecimalFormat.format(pos1))));
                        else if (value == xLabelPos3)
                            return String.valueOf(Math.round(Double.parseDouble(dfThreeDecimalFormat.format(pos2))));
                        else if (value == xLabelPos4)
                            return String.valueOf(Math.round(Double.parseDouble(dfThreeDecimalFormat.format(pos3))));
                        else if (value == xLabelPos5)
                            return String.valueOf(Math.round(Double.parseDouble(dfThreeDecimalFormat.format(pos4))));
                        return "";
                    }
                });
            }
        }
    }

    /**
     * Public entry point that runs the retry button's path: hide the panel, show the retry dialog
     * and check the link a second later.
     */
    public void CheckConnectivity() {
        btnRetry.performClick();
    }

    /**
     * Ping loop: each tick sends a ping and waits one second until the device-information reply
     * sets isPingReceived. Then it cancels itself and starts measurement requests unless frames
     * already arrive. If no reply has come when the window ends, the alert is shown.
     */
    private void verifyConnectivityThroughPing() {
        if (retryCoundownTimer != null)
            retryCoundownTimer.cancel();
        retryCoundownTimer = new CountDownTimer(millisInFutureLong, countDownIntervalLong) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isPingReceived) {
                    retryCoundownTimer.cancel();
                    if (!isMeasurementReceived) {
                        sendMeasurementCommand();
                    }
                } else {
                    try {
                        mTcpClient.WriteCommand(TcpUtils.REQUEST_PING);
                        Dlog.i(TAG, "sendPingCommand");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish() {
                Dlog.i("wifi", "verifyConnectivityThroughPing");
                if (!isPingReceived)
                    showDialogAlert();
            }
        }.start();
    }

    /**
     * Measurement loop: each tick sends the init-data request and waits one second until a frame
     * sets isMeasurementReceived. When the window ends the alert only appears if the socket is
     * closed; an open socket without frames just ends the loop.
     */
    private void sendMeasurementCommand() {
        if (retryCoundownTimer != null)
            retryCoundownTimer.cancel();
        retryCoundownTimer = new CountDownTimer(millisInFutureLong, countDownIntervalLong) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isMeasurementReceived) {
                    retryCoundownTimer.cancel();
                } else {
                    try {
                        mTcpClient.WriteCommand(TcpUtils.REQUEST_INIT_DATA);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFinish() {
                Dlog.i("wifi", "sendMeasurementCommand");
                if (!mTcpClient.isConnected()) {
                    showDialogAlert();
                }
            }
        }.start();
    }

    private void closeAllDialog() {
        if (alertDialogArrayList != null) {
            if (!alertDialogArrayList.isEmpty()) {
                for (int i = 0; i < alertDialogArrayList.size(); i++) {
                    AlertDialog cd = alertDialogArrayList.get(i);
                    if (cd != null) {
                        if (cd.isShowing()) {
                            cd.dismiss();
                        }
                    }
                }
                alertDialogArrayList.clear();
            }
        }
        if (ll_not_connected_dialog.getVisibility() == View.VISIBLE)
            ll_not_connected_dialog.setVisibility(View.GONE);
    }

    /**
     * Does nothing while pausing. Otherwise, after a 500 ms delay, it shows the Wi‑Fi panel when
     * Wi‑Fi is off, or the connection panel when the socket, ping or first frame is missing. A
     * fully working link leaves the screen as it is.
     */
    private void showDialogAlert() {
        if (!isToPause) {
            dismissProgressDialog();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mConnectionManager != null) {
                                    if (!mConnectionManager.isWifiEnabled()) {
                                        showNoWifiAlertDialog();
                                    } else if (mTcpClient != null) {
                                        if (!mTcpClient.isConnected() || !isPingReceived || !isMeasurementReceived) {
                                            decideToShowAlert();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Dlog.e(TAG, e.getMessage());
                            }
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Keeps the connection panel from opening while the user is still picking from the Wi‑Fi list
     * dialog.
     */
    private void decideToShowAlert() {
        if (wifiListAlertDialog == null) {
            showAlertDialog();
        } else
            if (!wifiListAlertDialog.isShowing())
                showAlertDialog();
    }

    /**
     * The broadcast carries the response type and its ACK flag for the other screens listening on
     * RESPONSE_COMMUNICATOR.
     */
    private void sendMessage(ResponseTypeEnum type, boolean isACK) {
        Dlog.d(TAG, "Broadcasting message");
        Intent intent = new Intent("RESPONSE_COMMUNICATOR");
        // You can also include some extra data.
        intent.putExtra("TYPE", type);
        intent.putExtra("isAck", isACK);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Handles commands from other screens. Every broadcast overwrites isMeasurementReceived, which
     * becomes false when SET_MEASUREMENT_FLAG is missing. A WRITE_COMMAND is sent as is, and
     * "DISCONNECT" also sets isBackFromAnotherActivity and runs onPause, so the next resume takes
     * the reconnect branch.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String writeCommand = intent.getStringExtra("WRITE_COMMAND");
            isMeasurementReceived = intent.getBooleanExtra("SET_MEASUREMENT_FLAG", false);
            if (writeCommand != null)
                mTcpClient.WriteCommand(writeCommand);
            if (writeCommand != null)
                if (writeCommand.equals("DISCONNECT")) {
                    isBackFromAnotherActivity = true;
                    MainActivity.this.onPause();
                }
        }
    };

    /**
     * Disabling also multiplies the icon with a translucent white so it looks inactive; enabling
     * removes the filter.
     */
    void setSaveBtnEnable(boolean isEnable) {
        if (isEnable) {
            btnSave.setEnabled(true);
            btnSave.setColorFilter(null);
            btnSave.setClickable(true);
        } else {
            btnSave.setEnabled(false);
            btnSave.setColorFilter(ContextCompat.getColor(mContext, R.color.color70white),
                    android.graphics.PorterDuff.Mode.MULTIPLY);
            btnSave.setClickable(false);
        }
    }

    /**
     * Stores one sample row with all five readings, stamped with the stopwatch's elapsed seconds
     * at the moment it runs. It skips the insert when there is no elapsed time.
     */
    class UpdateDataInTempDatabase extends AsyncTask<String, String, ArrayList<Double>> {

        @Override
        protected ArrayList<Double> doInBackground(String... strings) {
            ArrayList<Double> arrayList = new ArrayList<>();
            Long currentTime = stopwatch.getTotalElapsedTimeSecs();
            double
                    rmsVal = Float.parseFloat(strings[0]),
                    dcVal = Float.parseFloat(strings[1]),
                    absAvg = Float.parseFloat(strings[2]),
                    peakPos = Float.parseFloat(strings[3]),
                    peakNeg = Float.parseFloat(strings[4]);
            if (currentTime != null)
                databaseHelper.insertInTempUserTable(rmsVal, dcVal, absAvg, peakPos, peakNeg, currentTime);
            return arrayList;
        }
    }

    /**
     * Copies the temporary table into a new table named by the current time. The save button is
     * hidden behind a progress bar, which stays for 2 s after the result toast.
     */
    class SaveData extends AsyncTask<ArrayList, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnSave.setVisibility(View.GONE);
            saveProgress.setVisibility(View.VISIBLE);
            Toast.makeText(mContext, getString(R.string.data_saving_alert), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(ArrayList... params) {
            String tableName = "";
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = Calendar.getInstance().getTime();
            // The name follows "yyyy-MM-dd HH:mm:ss" with '-' replaced by 'B', ' ' by 'C', ':' by
            // 'D', and an 'A' in front. It contains only letters and digits and never starts with
            // a digit.
            tableName = dateFormat.format(date).replace("-", "B").replace(" ", "C")
                    .replace(":", "D");
            tableName = "A" + tableName;
            return databaseHelper.saveUserTable(tableName);
        }

        @Override
        protected void onPostExecute(Boolean isDataSaved) {
            super.onPostExecute(isDataSaved);
            // After a lost connection the save is followed by the plot reset that the dialog
            // deferred.
            if (isGraphStartedConnectionError)
                clearArrayList();
            if (isDataSaved)
                Toast.makeText(mContext, R.string.kvm_data_saved, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(mContext, R.string.error_saving_data, Toast.LENGTH_SHORT).show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveProgress.setVisibility(View.GONE);
                    btnSave.setVisibility(View.VISIBLE);
                }
            }, 2000);
        }
    }

    /**
     * Writes the copied waveform samples into a new table named the same way. An empty list saves
     * nothing and reports failure.
     */
    class SaveWaveformData extends AsyncTask<ArrayList, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnSave.setVisibility(View.GONE);
            saveProgress.setVisibility(View.VISIBLE);
            Toast.makeText(mContext, getString(R.string.data_saving_alert), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(ArrayList... params) {
            String tableName = "";
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = Calendar.getInstance().getTime();
            tableName = dateFormat.format(date).replace("-", "B").replace(" ", "C")
                    .replace(":", "D");
            tableName = "A" + tableName;
            if (!params[0].isEmpty()) {
                // This task builds its own DatabaseHelper on the background thread rather than
                // using the activity's one.
                DatabaseHelper db = new DatabaseHelper(mContext);
                return db.createWaveformTable(tableName, params[0]);
            } else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean isDataSaved) {
            super.onPostExecute(isDataSaved);
            // Unlike the measurement save, the button is restored at once when the result arrives.
            saveProgress.setVisibility(View.GONE);
            btnSave.setVisibility(View.VISIBLE);
            if (isGraphStartedConnectionError)
                clearArrayList();
            if (isDataSaved)
                Toast.makeText(mContext, R.string.kvm_data_saved, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(mContext, R.string.error_saving_data, Toast.LENGTH_SHORT).show();
        }
    }
}
