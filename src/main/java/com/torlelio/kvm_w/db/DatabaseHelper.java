/*
 * Stores measurement readings in a local SQLite database. A fixed temporary table collects one row
 * per call to insertInTempUserTable, and saveUserTable copies those rows into a table named by the
 * caller. Named tables can then be listed, read back into a GraphModel, renamed, dropped or
 * summarised by minimum and maximum. Waveform tables hold a single data column instead of the
 * measurement columns. Every method gets its connection from getWritableDatabase, and most close
 * it before returning.
 */
package com.torlelio.kvm_w.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torlelio.kvm_w.model.GraphModel;
import com.torlelio.kvm_w.utils.Dlog;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Measurement_Value.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "TempDataStorageTable";
    private static final String COLUMN_NO = "no";
    private static final String COLUMN_RMS = "rms";
    private static final String COLUMN_DC = "dc";
    private static final String COLUMN_ABSAVG = "absavg";
    private static final String COLUMN_PEAK_POSITIVE = "peak_positive";
    private static final String COLUMN__PEAK_NEGATIVE = "peak_negative";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_DATA = "data";


    /**
     * Schema of the temporary table. createUserTable and saveUserTable build the same column list
     * in the same order, which lets saveUserTable copy rows with SELECT * by position.
     */
    private String CREATE_NEW_TABLE ="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+COLUMN_NO+" INTEGER PRIMARY KEY AUTOINCREMENT,"+COLUMN_RMS+" REAL,"+COLUMN_DC+" REAL,"+COLUMN_ABSAVG+" REAL,"+COLUMN_PEAK_POSITIVE+" REAL,"+COLUMN__PEAK_NEGATIVE+" REAL,"+COLUMN_TIME+" INTEGER)";

    /**
     * SQLiteOpenHelper opens the file lazily, so onCreate only runs on the first
     * getWritableDatabase call against a new database.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_NEW_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the temporary table is dropped here; tables created under caller-chosen names
        // survive an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }


    /**
     * Creates the table if absent; otherwise rows are appended. The loop is bounded by
     * time.size(), so rms, dc and absavg must be at least that long or get() throws. The exception
     * is logged, and the result is false. No peaks are given, so the peak columns stay NULL.
     */
    public synchronized boolean createUserTable(String tableName, ArrayList<Double> rms, ArrayList<Double> dc, ArrayList<Double> absavg,  ArrayList<Long> time) {
        //Create the named table and fill it with the given values
        try {
            SQLiteDatabase db2 = this.getWritableDatabase();

            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+tableName+"("+COLUMN_NO+" INTEGER PRIMARY KEY AUTOINCREMENT,"+COLUMN_RMS+" REAL,"+COLUMN_DC+" REAL,"+COLUMN_ABSAVG+" REAL,"+COLUMN_PEAK_POSITIVE+" REAL,"+COLUMN__PEAK_NEGATIVE+" REAL,"+COLUMN_TIME+" INTEGER)";

            db2.execSQL(CREATE_TABLE);

            // One ContentValues is reused for every row; each pass overwrites all six keys, so no
            // value carries over from the previous row.
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < time.size(); i++) {
                double rmsVal = rms.get(i);
                double dcVal = dc.get(i);
                double absavgVal = absavg.get(i);
                long timeVal = time.get(i);
                contentValues.put(COLUMN_RMS, rmsVal);
                contentValues.put(COLUMN_DC, dcVal);
                contentValues.put(COLUMN_ABSAVG, absavgVal);
                contentValues.put(COLUMN_TIME, timeVal);
                // Explicit NULLs keep the two peak columns empty. For example, three time entries
                // on a new table give rows with no 1, 2 and 3 and NULL peaks.
                contentValues.putNull(COLUMN_PEAK_POSITIVE);
                contentValues.putNull(COLUMN__PEAK_NEGATIVE);
                // insertOrThrow, unlike insert, raises on failure, so a bad row ends the loop and
                // the catch returns false; rows already inserted stay in the table.
                db2.insertOrThrow(tableName, null, contentValues);
            }
            db2.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public synchronized boolean createWaveformTable(String tableName, ArrayList<Float> data) {
        try {
            SQLiteDatabase db2 = this.getWritableDatabase();
            // Waveform tables have only the key and a data column, which is how
            // checkIsColumnExists tells them apart from measurement tables.
            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + "(" + COLUMN_NO + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_DATA + " REAL)";
            db2.execSQL(CREATE_TABLE);
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < data.size(); i++) {
                float dataVal = data.get(i);
                // put replaces the previous value for the key, so each insert writes exactly one
                // sample.
                contentValues.put(COLUMN_DATA, dataVal);
                db2.insertOrThrow(tableName, null, contentValues);
            }
            db2.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    public void insertInTempUserTable(Double rms, Double dc, Double absavg,Double peak_positive,Double peak_negative, Long time) {
        try {
            SQLiteDatabase db2 = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_RMS, rms);
            contentValues.put(COLUMN_DC, dc);
            contentValues.put(COLUMN_ABSAVG, absavg);
            contentValues.put(COLUMN_TIME, time);
            contentValues.put(COLUMN_PEAK_POSITIVE, peak_positive);
            contentValues.put(COLUMN__PEAK_NEGATIVE, peak_negative);
            // insert reports failure by returning -1 rather than throwing, so the log line below
            // also runs when no row was written. A null argument is stored as NULL.
            db2.insert(TABLE_NAME, null, contentValues);
            db2.close();
            Dlog.d("DBHELPER - INSERTED ",TABLE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //function to accept table name as parameter and create new table
    public boolean saveUserTable(String tableName) {
        //Create new table
        SQLiteDatabase database = this.getWritableDatabase();
        // The same column list as the temporary table, so both tables have matching column
        // positions.
        database.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+"("+COLUMN_NO+" INTEGER PRIMARY KEY AUTOINCREMENT,"+COLUMN_RMS+" REAL,"+COLUMN_DC+" REAL,"+COLUMN_ABSAVG+" REAL,"+COLUMN_PEAK_POSITIVE+" REAL,"+COLUMN__PEAK_NEGATIVE+" REAL,"+COLUMN_TIME+" INTEGER)");
        database.close();

        //Copy contents from temporary table into user created table
        SQLiteDatabase database2 = this.getWritableDatabase();
        // Copied rows keep their no values. If tableName already holds a row with one of those
        // keys, the primary key rejects it and the exception leaves this method, which has no
        // catch.
        database2.execSQL("INSERT INTO "+tableName+ " SELECT * FROM "+ TABLE_NAME);
        database2.close();
        return true;
    }


    //Function to return all data from the given table
    public GraphModel getGraphModel(String tableName) {
        GraphModel graphModel = new GraphModel();
        ArrayList<Double> rmsList = new ArrayList<>();
        ArrayList<Double> dcList = new ArrayList<>();
        ArrayList<Double> absAvgList = new ArrayList<>();
        ArrayList<Integer> timeElapsedSeries = new ArrayList<>();

        // Every column is fetched and then located by name. On any exception the model is returned
        // without its lists set.
        String query = "SELECT  * FROM " + tableName;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery(query, null);
            // moveToFirst is false for an empty table, so the loop is skipped and the setters
            // receive empty lists.
            if (cursor.moveToFirst()) {
                do {
                    rmsList.add(cursor.getDouble(cursor.getColumnIndex(COLUMN_RMS)));
                    dcList.add(cursor.getDouble(cursor.getColumnIndex(COLUMN_DC)));
                    absAvgList.add(cursor.getDouble(cursor.getColumnIndex(COLUMN_ABSAVG)));
                    timeElapsedSeries.add(cursor.getInt(cursor.getColumnIndex(COLUMN_TIME)));
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();

            graphModel.setRmsList(rmsList);
            graphModel.setDcList(dcList);
            graphModel.setAbsAvgList(absAvgList);
            graphModel.setTimeElapsedSeries(timeElapsedSeries);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return graphModel;
    }

    //Function to return the user table names in the database
    public synchronized ArrayList<String> getTableNameFromDb() {
        ArrayList<String> tablename = new ArrayList<String>();

        SQLiteDatabase database = this.getWritableDatabase();

        // sqlite_master lists every table in the file, including the bookkeeping ones filtered out
        // below.
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'",null);

        while(cursor.moveToNext())
        {
            String tableName=cursor.getString(0);

            // sqlite_sequence exists because of the AUTOINCREMENT keys, and android_metadata is
            // created by the Android framework. Excluding them and the temporary table leaves the
            // measurement and waveform tables.
            if(!tableName.equals("sqlite_sequence") && !tableName.equals("android_metadata") && !tableName.equals(TABLE_NAME))

                tablename.add(tableName);
        }
        cursor.close();
        database.close();
        return tablename;
    }

    public ArrayList<Double> getRmsFromDb()
    {

        ArrayList<Double> rmsList = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();

        // These four readers all query the temporary table, not a saved one.
        Cursor cursor = database.rawQuery("SELECT rms FROM "+TABLE_NAME,null);
        if (cursor.moveToFirst())
        {
            do {
                Double rmsValue = cursor.getDouble(0);
                rmsList.add(rmsValue);

            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return rmsList;
    }

    public ArrayList<Double> getDcFromDb()
    {
        ArrayList<Double> dcList = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("SELECT dc FROM "+TABLE_NAME,null);
        if (cursor.moveToFirst())
        {
            do {
                Double dcValue = cursor.getDouble(0);
                dcList.add(dcValue);
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return dcList;
    }
    public ArrayList<Double> getAbsAvgFromDb()
    {
        ArrayList<Double> absavgList = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("SELECT absavg FROM "+TABLE_NAME,null);
        if (cursor.moveToFirst())
        {
            do {
                Double absavgValue = cursor.getDouble(0);
                absavgList.add(absavgValue);
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return absavgList;
    }

    public ArrayList<Long> geTimeFromDb()
    {
        ArrayList<Long> timeList = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery("SELECT time FROM "+TABLE_NAME,null);
        if (cursor.moveToFirst())
        {
            do {
                Long time = cursor.getLong(0);
                timeList.add(time);
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return timeList;
    }



    //Function to return table name from database on selection
    public String getTableNameFromDbByPosition(int position){
        String tablename ="";
        String query = "SELECT name FROM sqlite_master WHERE type='table'";
        Cursor cursor = this.getWritableDatabase().rawQuery(query,null);
        // moveToPosition returns false when position is negative or past the last row, and then
        // the empty string set above is returned.
        if(cursor.moveToPosition(position)){
            tablename=cursor.getString(0);
        }
        cursor.close();
        return tablename;
    }


    public void deleteTable(String tableToDelete) {
        SQLiteDatabase db = this.getWritableDatabase();
        // IF EXISTS turns a missing table into a no-op instead of an error.
        db.execSQL("DROP TABLE IF EXISTS " + tableToDelete);
        db.close();
    }


    public void deleteContentsinTemporaryTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from "+ TABLE_NAME);
        // AUTOINCREMENT keeps the last issued key in sqlite_sequence. Deleting that entry restarts
        // numbering, so the next insert into the temporary table gets no 1.
        db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'TempDataStorageTable'");

    }

    public void renameTable(String existing, String edited) {
        SQLiteDatabase database = this.getWritableDatabase();
        // SQLite rejects the rename if edited already names a table, and that exception is not
        // caught here.
        database.execSQL("ALTER TABLE " +existing + " RENAME TO " + edited);
        database.close();
    }

    public String  getMaxRms(String tableName) {
        String max="";
        SQLiteDatabase database = this.getWritableDatabase();
        // An aggregate with no GROUP BY always yields exactly one row, so moveToFirst succeeds
        // even on an empty table. In that case MAX is NULL.
        Cursor cursor =database.query(tableName, new String[] { "MAX(rms) AS MAX" }, null, null,null, null, null);
        cursor.moveToFirst();
        // Reading a REAL column as a string gives its text form, for example 12.5 becomes "12.5".
        max =cursor.getString(cursor.getColumnIndex("MAX"));
        cursor.close();
        database.close();
        return max;
    }

    public String getMinRms(String tableName) {
        String min="";
        SQLiteDatabase database = this.getWritableDatabase();
        // This follows the getMaxRms pattern with MIN, and it also yields a single NULL row when
        // the table is empty.
        Cursor cursor = database.query(tableName, new String[]{"MIN(rms) AS MIN"}, null, null, null, null, null);
        cursor.moveToFirst();
        min = cursor.getString(cursor.getColumnIndex("MIN"));
        cursor.close();
        database.close();
        return min;
    }

    public String getMinDc(String tableName) {
        String min="";
        SQLiteDatabase database = this.getWritableDatabase();
        // This is the same single-row aggregate as getMinRms, applied to the dc column.
        Cursor cursor = database.query(tableName, new String[]{"MIN(dc) AS MIN"}, null, null, null, null, null);
        cursor.moveToFirst();
        min = cursor.getString(cursor.getColumnIndex("MIN"));
        cursor.close();
        database.close();
        return min;
    }

    public boolean checkIsColumnExists(String tableName) {
        int rmsColumnIndex=-1;
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor2 = database.rawQuery("SELECT  * FROM " + tableName, null);
        cursor2.moveToFirst();
        // Column indexes come from the result's column names, so the check works even when the
        // table has no rows and moveToFirst returned false. A waveform table has no rms column and
        // yields -1.
        rmsColumnIndex=cursor2.getColumnIndex(COLUMN_RMS);
        cursor2.close();
        database.close();
        return rmsColumnIndex !=-1;
    }

    public ArrayList<Float> getWaveformDataFromDb(String tablename)
    {
        ArrayList<Float> waveformDataList = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();

        // Naming the data column makes SQLite raise an error for a measurement table, because it
        // has no such column.
        Cursor cursor = database.rawQuery("SELECT data FROM "+tablename,null);
        if (cursor.moveToFirst())
        {
            do {
                Float waveFormData = cursor.getFloat(0);
                waveformDataList.add(waveFormData);
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return waveformDataList;
    }
}
