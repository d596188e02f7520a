/*
 * Builds a ListView of the table names DatabaseHelper returns and, on a tap, starts
 * FileViewActivity with that name in the "tableName" extra. One flag, shared by the lifecycle
 * methods, decides whether leaving the screen ends the device connection. onResume clears it, and
 * a row tap or Back sets it. onPause sends a DISCONNECT local broadcast only while the flag is
 * clear.
 */
package com.torlelio.kvm_w.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torlelio.kvm_w.adapter.ListDataAdapter;
import com.torlelio.kvm_w.db.DatabaseHelper;

import java.util.ArrayList;

/**
 * Lists the saved tables, shown decoded by ListDataAdapter; tapping one opens it in
 * FileViewActivity.
 */
public class SavedFilesActivity extends AppCompatActivity {

    private boolean isReturnToMainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        // Final because the click listener reads it. The adapter gets the same list, so a row's
        // position indexes the name shown in that row.
        final ArrayList<String> tableNames = new DatabaseHelper(this).getTableNameFromDb();
        listView.setAdapter(new ListDataAdapter(this, tableNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a file keeps the connection, like Back.
                isReturnToMainActivity = true;
                Intent intent = new Intent(SavedFilesActivity.this, FileViewActivity.class);
                intent.putExtra("tableName", tableNames.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every return, so a visit that opened a file earlier still disconnects if it
        // ends with Home.
        isReturnToMainActivity = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isReturnToMainActivity = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any other way of leaving, such as Home or another app on top, broadcasts DISCONNECT.
        if (!isReturnToMainActivity) {
            Intent intent = new Intent("MESSAGE_COMMUNICATOR");
            intent.putExtra("WRITE_COMMAND", "DISCONNECT");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
