/*
 * Shows one stored table from the local database as a line chart. onCreate reads the table name
 * from the launching intent, sets up the chart and its axes, then starts a GetGraphData task. That
 * task loads either a measurement model or raw waveform samples off the main thread and plots them
 * in onPostExecute. Leaving the screen any way other than back broadcasts a DISCONNECT command,
 * and onDestroy cancels a load still in progress and dismisses its dialog.
 */
package com.torlelio.kvm_w.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.torlelio.kvm_w.R;
import com.torlelio.kvm_w.db.DatabaseHelper;
import com.torlelio.kvm_w.model.GraphModel;
import com.torlelio.kvm_w.utils.GraphUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class FileViewActivity extends AppCompatActivity {

    private LineChart measurementChart;
    private String tableName = "";
    /**
     * Only onBackPressed sets this, so onPause can tell a back press apart from any other pause.
     */
    private boolean isReturnToMainActivity;
    /**
     * Created in onCreate before onDestroy can run, so onDestroy can dereference it without a null
     * check.
     */
    private GetGraphData getGraphData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        setDefaults();
        measurementChart = findViewById(R.id.chart);
        setUpMeasurementGraph();
        getGraphData = new GetGraphData();
        getGraphData.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The pause that follows finishing comes after this call returns, so the flag is already
        // set when onPause checks it.
        isReturnToMainActivity = true;
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any other pause, such as switching apps, sends DISCONNECT even if the screen is later
        // resumed.
        if ( ! isReturnToMainActivity ) {
            sendMessage("DISCONNECT");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running belongs to this screen: its dialog goes, and its result is dropped.
        getGraphData.cancel(false);
        if (getGraphData.progressDialog != null)
            getGraphData.progressDialog.dismiss();
    }

    private void setDefaults() {

        // Without the extra, tableName stays as the empty string it was initialised to.
        if ( getIntent() != null && getIntent().getStringExtra("tableName") != null ) {
            tableName = getIntent().getStringExtra("tableName");
        }

    }

    /**
     * The command goes out under the action "MESSAGE_COMMUNICATOR" with key "WRITE_COMMAND" and
     * reaches only receivers in this app.
     */
    private void sendMessage(String message) {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("MESSAGE_COMMUNICATOR");
        intent.putExtra("WRITE_COMMAND", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * rmsMaxVal holds the highest RMS value plotted so far, and dcMaxVal the lowest DC value;
     * feedData compares each sample against them.
     */
    float rmsMaxVal = 0;
    float dcMaxVal = 0;
    int timeXAxisInterval = 60;

    void setUpMeasurementGraph(){
        timeXAxisInterval = 60; rmsMaxVal = 0; dcMaxVal = 0;
        measurementChart.getDescription().setEnabled(false);
        measurementChart.getLegend().setEnabled(false);
        measurementChart.setTouchEnabled(true);
        measurementChart.setDragEnabled(true);
        measurementChart.setScaleXEnabled(true);
        measurementChart.setScaleEnabled(true);
        measurementChart.setDoubleTapToZoomEnabled(true);
        measurementChart.setPinchZoom(true);

        measurementChart.setDrawGridBackground(false);

        measurementChart.setExtraOffsets(4f, 10, 10, 8);

        // An empty LineData is installed up front, so feedData finds non-null data and
        // feedWaveformData can add its set to it.
        LineData chartData = new LineData();
        chartData.setValueTextColor(Color.WHITE);
        measurementChart.setData(chartData);

        mxAxis = measurementChart.getXAxis();
        mxAxis.setTextColor(Color.WHITE);
        if ( GraphUtils.isTablet(this) ) {
            mxAxis.setTextSize(getResources().getDimension(R.dimen._6ssp));
        } else {
            mxAxis.setTextSize(getResources().getDimension(R.dimen._4ssp));
        }

        mxAxis.setDrawGridLines(true);
        // Keeps x labels at least 2 units apart however far the chart is zoomed in.
        mxAxis.setGranularity(2f);
        mxAxis.setGranularityEnabled(true);
        mxAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        mxAxis.setEnabled(true);

        myAxis = measurementChart.getAxisLeft();
        myAxis.setTextColor(Color.WHITE);
        if ( GraphUtils.isTablet(this) ) {
            myAxis.setTextSize(getResources().getDimension(R.dimen._6ssp));
        } else {
            myAxis.setTextSize(getResources().getDimension(R.dimen._4ssp));
        }
        myAxis.setDrawGridLines(true);
        myAxis.setAxisLineWidth(1.7f);
        myAxis.setAxisLineColor(Color.WHITE);
        myAxis.setGranularity(1f);
        myAxis.setGranularityEnabled(true);
        myAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

        // A white limit line at y = 0 marks the zero baseline between positive RMS values and
        // negative DC values.
        LimitLine ll = new LimitLine(0f, "");
        ll.setLineWidth(1.7f);
        ll.setLineColor(Color.WHITE);
        myAxis.addLimitLine(ll);

        // This fixed -4 to 4 range holds until feedData widens it through GraphUtils or
        // feedWaveformData resets it.
        myAxis.setAxisMaximum(4f);
        myAxis.setAxisMinimum(-4f);
        myAxis.setEnabled(true);
        measurementChart.getAxisRight().setEnabled(false);

        mxAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                String text;
                // The label at x = 0 is left blank, and other values are truncated rather than
                // rounded, e.g. 12.7 shows as "12".
                if ( value == 0f ) {
                    text = "";
                } else {
                    text = Integer.toString((int)value);
                }
                return text;
            }
        });

        myAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Because chartFormat uses the en-US locale, 2.5 is labelled "2.5" and 1000 as
                // "1,000" whatever the device locale is.
                return String.valueOf(chartFormat.format(value));
            }
        });

    }

    /**
     * Walks the model's RMS, DC, absolute-average and elapsed-time lists in lockstep, adding one
     * point per set for each time value.
     */
    private void feedData(GraphModel model) {

        if ( model == null ) return;

        Iterator<Double> rmsDoubleIterator = model.getRmsList().iterator();
        Iterator<Double> dcDoubleIterator = model.getDcList().iterator();
        Iterator<Double> avgDoubleIterator = model.getAbsAvgList().iterator();
        Iterator<Integer> timeDoubleIterator = model.getTimeElapsedSeries().iterator();

        LineData lineData = measurementChart.getData();

        if (lineData == null) return;

        // Sets are looked up by position: 0 is RMS, 1 is DC and 2 is absolute average, matching
        // the indices used by addEntry below.
        rmsSet = lineData.getDataSetByIndex(0);
        dcSet = lineData.getDataSetByIndex(1);
        absSet =  lineData.getDataSetByIndex(2);

        // On the fresh LineData from setup, all three lookups return null, so the sets are
        // appended in exactly the order 0, 1, 2.
        if (rmsSet == null) {
            rmsSet = GraphUtils.createRMSSet();
            lineData.addDataSet(rmsSet);
        }

        if (dcSet == null) {
            dcSet = GraphUtils.createDCSet();
            lineData.addDataSet(dcSet);
        }

        if ( absSet == null ) {
            absSet = GraphUtils.createABSAvgSet();
            lineData.addDataSet(absSet);
        }

        // The loop ends at the shortest list, e.g. 100 RMS values with 98 time values give 98
        // points.
        while (rmsDoubleIterator.hasNext() && dcDoubleIterator.hasNext() && avgDoubleIterator.hasNext() && timeDoubleIterator.hasNext()) {
            try {
                float rDouble = rmsDoubleIterator.next().floatValue();
                float dDouble = dcDoubleIterator.next().floatValue();
                float aDouble = avgDoubleIterator.next().floatValue();
                int tDouble = timeDoubleIterator.next().intValue();

                // The top of the y-axis only grows, and only when an RMS value exceeds the
                // previous peak; since the peak starts at 0, values at or below 0 never change it.
                if (rDouble > rmsMaxVal) {
                    GraphUtils.setMax(rDouble, myAxis);
                    rmsMaxVal = rDouble;
                }

                // Until a negative DC value appears, the bottom of the y-axis is pinned to 0. For
                // example, DC values 0.5 then -1.2 pin the bottom to 0 twice, then -1.2 lowers it,
                // and later samples skip the pin.
                if (dcMaxVal == 0) {
                    myAxis.resetAxisMinimum();
                    myAxis.setAxisMinimum(0f);
                }

                if (dDouble < dcMaxVal) {
                    GraphUtils.setMin(dDouble, myAxis);
                    dcMaxVal = dDouble;
                }

                // The x value is the elapsed time truncated to an int, so the three sets share x
                // positions.
                lineData.addEntry(new Entry(tDouble, rDouble), 0);
                lineData.addEntry(new Entry(tDouble, dDouble), 1);
                lineData.addEntry(new Entry(tDouble, aDouble), 2);

                lineData.setHighlightEnabled(false);

            } catch (Exception e) {
                // A sample that throws is printed and the loop continues with the next values.
                e.printStackTrace();
            }
        }

        // The data, then the chart, must be told of the new entries so the extents are recomputed
        // before the redraw.
        lineData.notifyDataChanged();
        measurementChart.notifyDataSetChanged();
        measurementChart.invalidate();

    }

    /**
     * Plots each sample against its index, on a y-axis fitted to the samples.
     */
    private void feedWaveformData(ArrayList<Float> samples) {
        ILineDataSet waveformSet = GraphUtils.createWaveFormSet();
        for (int i = 0; i < samples.size(); i++) waveformSet.addEntry(new Entry(i, samples.get(i)));
        // Both limits are cleared so that the -4 to 4 range from setup no longer applies.
        myAxis.resetAxisMaximum();
        myAxis.resetAxisMinimum();
        // On this path feedData never runs, so the waveform is the only set on the chart.
        measurementChart.getData().addDataSet(waveformSet);
        measurementChart.notifyDataSetChanged();
        measurementChart.invalidate();
    }

    /**
     * The fields are written in doInBackground and read in onPostExecute on the main thread after
     * the background work has finished.
     */
    class GetGraphData extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        GraphModel graphModel;
        ArrayList<Float> waveformData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(FileViewActivity.this,
                    R.style.MyAlertDialogStyle);
            progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(FileViewActivity.this, R.drawable.progress));
            progressDialog.setMessage(getString(R.string.fetching_data));
            progressDialog.setIndeterminate(true);
            // The dialog can't be dismissed by the user; it is closed in onPostExecute or
            // onDestroy.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DatabaseHelper databaseHelper = new DatabaseHelper(FileViewActivity.this);
            // A waveform table has no rms column, so its samples are read instead of a model.
            if (databaseHelper.checkIsColumnExists(tableName))
                graphModel = databaseHelper.getGraphModel(tableName);
            else
                waveformData = databaseHelper.getWaveformDataFromDb(tableName);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // At most one of waveformData and graphModel is set, because doInBackground fills one
            // or the other.
            progressDialog.cancel();

            if ( waveformData != null ) feedWaveformData(waveformData);

            if ( graphModel == null ) return;

            feedData(graphModel);
        }

    }

    //Graph

    ILineDataSet rmsSet = null;
    ILineDataSet dcSet = null;
    ILineDataSet absSet = null;
    XAxis mxAxis;
    YAxis myAxis;
    Locale locale = new Locale("en", "US");
    /**
     * NumberFormat.getInstance for en-US is cast to DecimalFormat; the y-axis formatter reads it
     * when it draws labels.
     */
    final DecimalFormat chartFormat = (DecimalFormat) NumberFormat.getInstance(locale);

}
