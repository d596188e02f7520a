/*
 * Settings screen for a connected device: it shows the SSID, AC and DC calibration values, last
 * calibration date, serial number, firmware and app versions and the selected LED color, and lets
 * the user change them. Each change is checked in a dialog, built into a text command and handed
 * to another component as a local broadcast by sendMessage. Replies come back on a second
 * broadcast, which mMessageReceiver turns into screen updates and toasts. Values changed here are
 * also kept in DeviceInformationSingleton, and setData prefers them over the model passed in the
 * launching Intent. Passwords kept in PreferenceManager gate calibration editing and the admin
 * options.
 */
package com.torlelio.kvm_w.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torlelio.kvm_w.BuildConfig;
import com.torlelio.kvm_w.R;
import com.torlelio.kvm_w.base.BaseCompatActivity;
import com.torlelio.kvm_w.enums.ResponseTypeEnum;
import com.torlelio.kvm_w.model.DeviceInformationModel;
import com.torlelio.kvm_w.model.DeviceInformationSingleton;
import com.torlelio.kvm_w.utils.CountDownTimer;
import com.torlelio.kvm_w.utils.Dlog;
import com.torlelio.kvm_w.utils.Helper;
import com.torlelio.kvm_w.utils.PreferenceManager;
import com.torlelio.kvm_w.utils.TcpUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the device model from the launching Intent. A null model is the disconnected state, in
 * which the device controls show a dialog instead of acting.
 */
public class SettingsActivity extends BaseCompatActivity {

    private LinearLayout llVersionLayout, llRedLayout, llBlueLayout, llGreenLayout, llPinkLayout, llCyanLayout;
    private TextView tvSsidValue, tvAcValue, tvDcValue, tvAppVersion, tvSerialNo, tvFirmwareVersion, tvLastCalibratedDate;
    private ImageView ivLock, ivBoardReset, ivCalibrationlock;
    private Context mContext;
    private DeviceInformationModel deviceInformationModel;
    /**
     * Replaced in setDefaults by the password from PreferenceManager. It is compared against
     * entries in the type 4, 5, 6 and 7 password dialogs and updated after a password change.
     */
    private String pass = "782013";

    /**
     * Compared only in the type 5 dialog opened from the lock icon. A match there also opens the
     * options for changing the password or the serial number.
     */
    private String adminPass = "121916";

    /**
     * Gates editing of the AC and DC values. It is loaded from the stored authentication flag in
     * setDefaults, set on a correct password, and cleared together with the stored flag after a
     * password change.
     */
    private boolean isPasswordValidated = false;

    /**
     * Kept only in memory. Once set, the lock icon goes straight to the options dialog for the
     * rest of this screen's life.
     */
    private boolean isAdminPasswordValidated = false;
    /**
     * Set on the back path so that onPause skips the DISCONNECT command. Every other way of
     * leaving, including the delayed finish after an acknowledgement, leaves it false.
     */
    private boolean isReturnToMainActivity;
    /**
     * Set on the first pause. onResume then finishes the screen, so this activity never shows
     * again after being paused.
     */
    private boolean mEnteredPauseState = false;
    /**
     * Pending AC and DC values from the latest calibration request. The calibration
     * acknowledgement copies them to the views and the singleton.
     */
    private String acCal = "";
    private String dcCal = "";
    /**
     * Serial shown on screen, taken from the singleton when it has one, else from the model.
     */
    private String kvmSerialNo = "";
    /**
     * Timer that resends the latest calibration command. It is cancelled from its own tick once
     * the command is acknowledged, and in onDestroy.
     */
    private CountDownTimer retryCoundownTimer = null;
    /**
     * Reset to false before each calibration send and set by the acknowledgement. Each timer tick
     * reads it to decide whether to resend or stop.
     */
    private boolean isCalibrationCommandReceived = false;
    private DeviceInformationSingleton deviceInformationSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The order matters. setDefaults loads the model and the password flag, initialization
        // reads that flag to unlock views, and setData needs both the views and the model.
        setDefaults();
        initialization();
        setListeners();
        setData();
    }

    private void setData() {

        // The app version is shown even when no device model was passed.
        tvAppVersion.setText(getString(R.string.app_version) + BuildConfig.VERSION_NAME);
        if (deviceInformationModel != null) {
            // SSID text joins the kvm_W_ string, the color name Helper returns for the flash
            // value, an underscore and the device serial.
            String ssidValue = getString(R.string.kvm_W_) + Helper.getLedGlowColor(deviceInformationModel.getmFlashValue()) + "_" + deviceInformationModel.getSerialNo();
            tvSsidValue.setText(ssidValue);


            // Values set on this screen are kept in the singleton, so a non-null entry there wins
            // over the model read when the screen opened. The same choice is made below for DC,
            // the date and the serial.
            if (deviceInformationSingleton.getAcCalibration() != null) {
                tvAcValue.setText(deviceInformationSingleton.getAcCalibration());
            } else {
                tvAcValue.setText(deviceInformationModel.getAcCalibration());
            }

            if (deviceInformationSingleton.getDcCalibration() != null) {
                tvDcValue.setText(deviceInformationSingleton.getDcCalibration());
            } else {
                tvDcValue.setText(deviceInformationModel.getDcCalibration());
            }

            // Turns the MMddyyyy date from the model into MM/dd/yyyy. The first insert puts a
            // slash after the month, which shifts the day so that index 5 falls right after it for
            // the second slash. The string needs at least four characters, or insert throws.
            StringBuilder calData = new StringBuilder(deviceInformationModel.getKvmCalDate());
            calData.insert(2, "/");
            calData.insert(5, "/");
            // A date recorded by a calibration acknowledgement is already in MM/dd/yyyy and is
            // shown as it is.
            if (deviceInformationSingleton.getLastCalibratedValue() != null) {
                tvLastCalibratedDate.setText(getString(R.string.last_calibrated_on) + deviceInformationSingleton.getLastCalibratedValue());
            } else {
                tvLastCalibratedDate.setText(getString(R.string.last_calibrated_on) + calData.toString());

            }

            tvFirmwareVersion.setText(getString(R.string.firmware_version) + deviceInformationModel.getFirmwareVersion());

            if (deviceInformationSingleton.getKvmSerialNo() != null) {
                kvmSerialNo = deviceInformationSingleton.getKvmSerialNo();
            } else {
                kvmSerialNo = deviceInformationModel.getKvmSerialno();
            }
            tvSerialNo.setText(getString(R.string.serial) + kvmSerialNo);
            // Highlights the swatch that matches the device's current LED value.
            setLedColor(deviceInformationModel.getmFlashValue());
        }
    }

    private void setDefaults() {

        mContext = this;
        deviceInformationSingleton = DeviceInformationSingleton.getInstance(this);
        PreferenceManager preferenceManager = new PreferenceManager(mContext);
        // The stored password replaces the field's initial value before any dialog compares
        // against it.
        pass = preferenceManager.getPassword();
        if (getIntent() != null) {
            deviceInformationModel = new DeviceInformationModel();
            // The model created on the line above is replaced at once. If the Intent has no
            // DEVICE_INFORMATION extra, the model ends up null, which the listeners treat as
            // disconnected.
            deviceInformationModel = (DeviceInformationModel) getIntent().getSerializableExtra("DEVICE_INFORMATION");

        }
        // Restores a password check made earlier, so the calibration values unlock without asking
        // again. initialization reads this flag next.
        isPasswordValidated = preferenceManager.isAuthentication();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause marks the screen to close on its next resume.
        mEnteredPauseState = true;
        // Responses are received only between the first onResume and this pause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        MainActivity.isMeasurementReceived = false;
        // Back and Up set isReturnToMainActivity first. Only other exits, such as moving to the
        // background or finishing after an acknowledgement, send DISCONNECT.
        if (!isReturnToMainActivity) {
            sendMessage("DISCONNECT");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back after a pause closes the screen instead of showing it again, because the
        // receiver has been unregistered and DISCONNECT may already have been sent.
        if (mEnteredPauseState) {
            finish();
        } else {
            // Registered only on the first resume. It listens for RESPONSE_COMMUNICATOR broadcasts
            // carrying the device replies.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("RESPONSE_COMMUNICATOR"));
            MainActivity.isBackFromAnotherActivity = true;
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A calibration still being resent belongs to this screen and ends with it.
        if (retryCoundownTimer != null)
            retryCoundownTimer.cancel();
    }

    /**
     * Shows the result, clears two MainActivity flags and closes the screen 3000 ms later so the
     * long toast is seen first. isReturnToMainActivity stays false, so the resulting onPause sends
     * DISCONNECT.
     */
    private void finishwithToastOnReceive(String message) {

        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        MainActivity.isBackFromAnotherActivity = false;
        MainActivity.isGraphStarted = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }

    /**
     * Handles replies to commands sent from here. Each acknowledged response type updates the
     * screen or ends it, while any reply without isAck shows one generic failure toast, whatever
     * its type.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            ResponseTypeEnum type = (ResponseTypeEnum) intent.getSerializableExtra("TYPE");
            // A missing isAck extra counts as not acknowledged.
            boolean isAck = intent.getBooleanExtra("isAck", false);

            // Expects a TYPE extra on every broadcast, since type.name() throws if it is absent.
            Dlog.d("receiver", "Got message: " + type.name() + "      " + isAck);

            if (isAck) {
                // LED, SSID number, device serial number and board reset replies close the screen
                // through finishwithToastOnReceive. KVM serial and calibration replies keep it
                // open.
                if (type == ResponseTypeEnum.ON_DEVICE_LED_GLOW_RESPONSE_RECEIVED) {
                    finishwithToastOnReceive(getString(R.string.led_color_changed_successfully));

                } else if (type == ResponseTypeEnum.ON_CONFIGURE_WIFI_SSID_RESPONSE_RECEIVED) {
                    finishwithToastOnReceive(getString(R.string.ssid_changed_successfully));

                } else if (type == ResponseTypeEnum.ON_SET_DEVICE_SERIALNUMBER_RESPONSE_RECEIVED) {
                    finishwithToastOnReceive(getString(R.string.ssid_number_changed_successfully));
                    Dlog.i("TYPE_SET_DEVICE_SERIAL_NUMBER", "SID number changed successfully");


                } else if (type == ResponseTypeEnum.ON_SET_KVM_SERIAL_NUMBER_RESPONSE_RECEIVED) {

                    // doValidate already stored the new serial in the singleton before sending, so
                    // re-reading it here shows the acknowledged value.
                    if (deviceInformationSingleton.getKvmSerialNo() != null) {
                        kvmSerialNo = deviceInformationSingleton.getKvmSerialNo();
                    } else {
                        kvmSerialNo = deviceInformationModel.getKvmSerialno();
                    }
                    tvSerialNo.setText(getString(R.string.serial) + kvmSerialNo);
                    Toast.makeText(mContext, getString(R.string.serial_number_changed_successfully), Toast.LENGTH_SHORT).show();

                } else if (type == ResponseTypeEnum.ON_KVM_BOARD_RESET_RESPONSE_RECEIVED) {
                    finishwithToastOnReceive(getString(R.string.kvm_resetted_successfully));

                } else if (type == ResponseTypeEnum.ON_CALIBRATION_RESPONSE_RECEIVED) {

                    // Lets the retry timer stop at its next tick.
                    isCalibrationCommandReceived = true;

                    // doValidate set acCal and dcCal when it built the command, so the
                    // acknowledgement shows the pair that was sent.
                    tvAcValue.setText(acCal);
                    tvDcValue.setText(dcCal);
                    deviceInformationSingleton.setAcCalibration(acCal);
                    deviceInformationSingleton.setDcCalibration(dcCal);
                    // The displayed date uses MM/dd/yyyy, the order of the MMddyyyy date sent to
                    // the device and shown from it.
                    Date todayDate = Calendar.getInstance().getTime();
                    String todayDateInString = new SimpleDateFormat("MM/dd/yyyy").format(todayDate);

                    tvLastCalibratedDate.setText(getString(R.string.last_calibrated_on) + todayDateInString);
                    // Stored in the singleton so that setData shows this date on later openings
                    // instead of the model's date.
                    deviceInformationSingleton.setLastCalibratedValue(todayDateInString);
                    Toast.makeText(mContext, getString(R.string.calibration_changed_successfully), Toast.LENGTH_SHORT).show();


                } else if (type == ResponseTypeEnum.ON_SET_KVM_SERIAL_NUMBER_RESPONSE_RECEIVED) {

                    tvSerialNo.setText(kvmSerialNo);
                    deviceInformationSingleton.setKvmSerialNo(kvmSerialNo);
                    Toast.makeText(mContext, getString(R.string.serial_number_changed_successfully), Toast.LENGTH_SHORT).show();

                } else if (type == ResponseTypeEnum.ON_GET_KVM_OFFSET_RESPONSE_RECEIVED) {
                    // The offset reply answers the ground command sent from the type 4 path
                    // through showResetAlert.
                    Toast.makeText(mContext, getString(R.string.input_shorted_to_ground), Toast.LENGTH_SHORT).show();

                }

            } else {
                Toast.makeText(mContext, getString(R.string.kvm_did_not_acknowledge_your_command), Toast.LENGTH_SHORT).show();


            }


        }
    };


    /**
     * Every device action first checks that a device model is present and otherwise shows the same
     * disconnected dialog. The AC and DC values check only the password flag.
     */
    private void setListeners() {

        // A long press on the version row asks for the user password as type 4. On success this
        // leads to the ground offset dialog.
        llVersionLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (deviceInformationModel != null) {
                    showAlertwithEditText(getString(R.string.enter_password), getString(R.string.password), 6, 4);
                } else {
                    Helper.showAlertDialog(mContext, getString(R.string.kvm_disconnected),
                            getString(R.string.cannot_perform_action),
                            getString(R.string.okay), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        llRedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // After the user confirms, the tapped swatch is highlighted and the matching
                // TcpUtils color is sent.
                if (deviceInformationModel != null) {
                    showAlertDialogOnLedChange(llRedLayout, TcpUtils.RED);
                } else {
                    Helper.showAlertDialog(mContext, getString(R.string.kvm_disconnected),
                            getString(R.string.cannot_perform_action),
                            getString(R.string.okay), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                }

            }
        });

        llBlueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deviceInformationModel != null) {
                    showAlertDialogOnLedChange(llBlueLayout, TcpUtils.BLUE);
                } else {
                    Helper.showAlertDialog(mContext, getString(R.string.kvm_disconnected),
                            getString(R.string.cannot_perform_action),
                            getString(R.string.okay), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                }


            }
        });

        llCyanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deviceInformationModel != null) {
                    showAlertDialogOnLedChange(llCyanLayout, TcpUtils.CYAN);
                } else {
                    Helper.showAlertDialog(mContext, getString(R.string.kvm_disconnected),
                            getString(R.string.cannot_perform_action),
                            getString(R.string.okay), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                }

            }
        });


        llGreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deviceInformationModel != null) {
                    showAlertDialogOnLedChange(llGreenLayout, TcpUtils.GREEN);
                } else {
                    Helper.showAlertDialog(mContext, getString(R.string.kvm_disconnected),
                            getString(R.string.cannot_perform_action),
                            getString(R.string.okay), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                }


            }
        });

        llPinkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deviceInformationModel != null) {
                    showAlertDialogOnLedChange(llPinkLayout, TcpUtils.PINK);
                } else {
                    Helper.showAlertDialog(mContext, getString(R.string.kvm_disconnected),
                            getString(R.string.cannot_perform_action),
                            getString(R.string.okay), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                }

            }
        });

        ivLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (deviceInformationModel != null) {
                    // Before the admin check, the lock asks for a password as type 5. Afterwards
                    // it opens the options directly.
                    if (!isAdminPasswordValidated) {
                        showAlertwithEditText(getString(R.string.enter_password), getString(R.string.password), 6, 5);
                    } else {
                        showOptionsAlert();
                    }
                } else {
                    Helper.showAlertDialog(mContext, getString(R.string.kvm_disconnected),
                            getString(R.string.cannot_perform_action),
                            getString(R.string.okay), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                }

            }
        });

        ivBoardReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (deviceInformationModel != null) {
                    // Passing the reset string makes showResetAlert send the soft reset request
                    // when the user confirms.
                    showResetAlert(getString(R.string.the_kvm_will_reset), getString(R.string.reset));
                } else {
                    Helper.showAlertDialog(mContext, getString(R.string.kvm_disconnected),
                            getString(R.string.cannot_perform_action),
                            getString(R.string.okay), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                }

            }
        });

        tvSsidValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deviceInformationModel != null) {
                    // Type 1 allows two numeric digits, and doValidate sends only a full two-digit
                    // entry.
                    showAlertwithEditText(getString(R.string.change_wifi_ssid_number), getString(R.string.enter_two_digit_number), 2, 1);
                } else {
                    Helper.showAlertDialog(mContext, getString(R.string.kvm_disconnected),
                            getString(R.string.cannot_perform_action),
                            getString(R.string.okay), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null, false);
                }

            }
        });

        tvAcValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Once the password is checked, the AC value is asked for as type 2. Otherwise
                // type 6 asks for the password and only unlocks, so the user taps again to enter
                // the value.
                if (isPasswordValidated) {
                    showAlertwithEditText(getString(R.string.enter_ac_calibration_value), getString(R.string.ac_value_hint), 5, 2);
                } else {
                    showAlertwithEditText(getString(R.string.enter_password), getString(R.string.password), 6, 6);
                }
            }
        });

        tvDcValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same flow as AC, using types 3 and 7.
                if (isPasswordValidated) {
                    showAlertwithEditText(getString(R.string.enter_dc_calibration_value), getString(R.string.dc_value_hint), 5, 3);
                } else {
                    showAlertwithEditText(getString(R.string.enter_password), getString(R.string.password), 6, 7);
                }
            }
        });


        ivCalibrationlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });


    }

    /**
     * The color is applied only after the user confirms. Cancel leaves both the highlight and the
     * device unchanged.
     */
    private void showAlertDialogOnLedChange(final LinearLayout layout, final int mColor) {

        Helper.showAlertDialog(mContext, getString(R.string.change_led_alert_title),
                getString(R.string.change_led_alert), getString(R.string.okay), getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The highlight changes right away, before the device acknowledges. The
                        // acknowledgement then closes the screen.
                        selectColors(layout);
                        sendLedCommand(mColor);
                    }
                }, null, true);
    }


    private void showAlertDialogOnSsidChange(final String mSsid) {

        Helper.showAlertDialog(mContext, getString(R.string.change_led_alert_title),
                getString(R.string.change_ssid_alert), getString(R.string.okay), getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The command is a fixed prefix, the two SSID digits and a fixed suffix.
                        String mLedGlowValue = "122" + mSsid + "7E";
                        sendMessage(mLedGlowValue);
                    }
                }, null, true);
    }

    private void sendLedCommand(int value) {

        // The color constant's decimal digits sit between a fixed prefix and a fixed suffix.
        String mLedGlowValue = "112" + value + "2E";
        sendMessage(mLedGlowValue);
    }

    /**
     * Sets all five swatches to black and the one passed in to white, so only the chosen swatch
     * stands out.
     */
    private void selectColors(View view) {

        llPinkLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        llGreenLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        llCyanLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        llBlueLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        llRedLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorWhite));


    }

    /**
     * Binds the toolbar and views. It must run after setDefaults because it reads
     * isPasswordValidated to unlock the calibration values.
     */
    private void initialization() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);

        llVersionLayout = findViewById(R.id.llVersionLayout);
        llRedLayout = findViewById(R.id.llRedLayout);
        llBlueLayout = findViewById(R.id.llBlueLayout);
        llGreenLayout = findViewById(R.id.llGreenLayout);
        llPinkLayout = findViewById(R.id.llPinkLayout);
        llCyanLayout = findViewById(R.id.llCyanLayout);

        ivLock = findViewById(R.id.iv_lock);
        ivBoardReset = findViewById(R.id.iv_boardReset);

        tvSsidValue = findViewById(R.id.tv_ssidValue);
        tvAcValue = findViewById(R.id.tv_AcValue);
        tvDcValue = findViewById(R.id.tv_DcValue);
        tvLastCalibratedDate = findViewById(R.id.tvLastCalibratedDate);

        TextView tvFccId = findViewById(R.id.tvFccId);
        tvFccId.setText(R.string.fcc_id);

        tvAppVersion = findViewById(R.id.tvAppVersion);
        tvSerialNo = findViewById(R.id.tvSerialNo);
        tvFirmwareVersion = findViewById(R.id.tvFirmwareVersion);

        ivCalibrationlock = findViewById(R.id.iv_calibration_lock);
        if (isPasswordValidated) {
            unLock();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routing Up through onBackPressed sets isReturnToMainActivity, so Up also avoids the
        // DISCONNECT in onPause.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Options dialog reached after the admin password. One entry opens the password change dialog,
     * the other asks for a new serial as type 8, and each closes this dialog after opening the
     * next.
     */
    private void showOptionsAlert() {

        View dialogLayout = ((LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_change_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        builder.setTitle(R.string.select_your_option);
        builder.setCancelable(true);
        builder.setView(dialogLayout);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Created before the click listeners so that they can dismiss it.
        final AlertDialog dialog = builder.create();

        TextView changePasswordView, changeSerialNoView;
        changePasswordView = dialogLayout.findViewById(R.id.changePassword);
        changeSerialNoView = dialogLayout.findViewById(R.id.changeSerialNo);

        changePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangePassAlert();
                dialog.dismiss();
            }
        });

        changeSerialNoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertwithEditText(getString(R.string.enter_new_serial_number), getString(R.string.serial_number_hint), 8, 8);
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, but onPause runs later, so the flag set after
        // this call is already true when onPause checks it.
        super.onBackPressed();

        isReturnToMainActivity = true;
    }

    /**
     * The type string, compared against localized resources, picks both the button text and the
     * command: reset sends the soft reset request and ground sends the offset request. Any other
     * type leaves the button text empty and sends nothing.
     */
    private void showResetAlert(String message, String type) {

        String okButtonText = "";
        if (type.equals(getString(R.string.reset))) {
            okButtonText = getString(R.string.okay);
        } else if (type.equals(getString(R.string.ground))) {

            okButtonText = getString(R.string.zero);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        builder.setTitle(message);
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                if (type.equals(getString(R.string.reset))) {
                    sendMessage(TcpUtils.REQUEST_KVM_SOFT_RESET);
                } else if (type.equals(getString(R.string.ground))) {
                    sendMessage(TcpUtils.REQUEST_KVM_DEVICE_OFFSET);
                }
                dialog.dismiss();
            }
        });

        AlertDialog closeDialog = builder.create();
        closeDialog.show();
    }

    private void showChangePassAlert() {

        View dialogLayout = ((LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_change_password, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.reset_password);
        builder.setCancelable(true);
        builder.setView(dialogLayout);
        final EditText oldEditText = dialogLayout.findViewById(R.id.etOldPassword);
        // Each of the three fields takes up to six masked digits.
        oldEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        oldEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        final EditText neweditText = dialogLayout.findViewById(R.id.etNewPassword);
        neweditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        neweditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        final EditText confirmEditText = dialogLayout.findViewById(R.id.etConfirmPassword);
        confirmEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        confirmEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);


        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The button's own listener, set after show(), replaces the default dismiss, so the dialog
        // stays open after a failed check.
        builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Boolean closeDialog = false;

                if (closeDialog) {
                    dialog.dismiss();
                } else {

                    PreferenceManager preferenceManager = new PreferenceManager(mContext);
                    String sharedPref = preferenceManager.getPassword();

                    // The old entry is compared with the password read fresh from preferences, not
                    // with the pass field.
                    if (oldEditText.getText().toString().trim().equals(sharedPref)) {

                        // Empty new and confirm fields are equal and pass this check.
                        if (neweditText.getText().toString().trim().equals(confirmEditText.getText().toString().trim())) {

                            preferenceManager.setPassword(confirmEditText.getText().toString().trim());
                            pass = preferenceManager.getPassword();
                            // A new password clears both the in-memory and the stored
                            // authentication, so the next AC or DC tap asks for the password
                            // again.
                            isPasswordValidated = false;
                            preferenceManager.setAuthentication(false);
                            dialog.dismiss();
                            Toast.makeText(mContext, getString(R.string.password_changed_successfully), Toast.LENGTH_SHORT).show();


                        } else {

                            // A mismatch only shows a toast, and the dialog stays open for another
                            // try.
                            Toast.makeText(mContext, getString(R.string.new_password_and_confirm_password_should_be_same), Toast.LENGTH_SHORT).show();

                        }


                    } else {
                        Toast.makeText(mContext, getString(R.string.invalid_current_password), Toast.LENGTH_SHORT).show();

                    }


                }
            }
        });
    }

    /**
     * Shared single-field dialog. The type picks the input kind and what OK does: 1 for SSID
     * digits, 2 and 3 for AC and DC values, 4, 6 and 7 for the user password, 5 for the lock
     * password, and 8 for a new serial. len caps the entry length.
     */
    private void showAlertwithEditText(String title, String editTextHint, int len, int type) {

        View dialogLayout = ((LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_admin_password, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setView(dialogLayout);
        final EditText editText = dialogLayout.findViewById(R.id.et_adminPassword);
        editText.setHint(editTextHint);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(len)});
        if (type == 1) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (type == 4 || type == 5 || type == 6 || type == 7) {
            // Password types take masked numeric input.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        }

        if (type == 8) {
            // Capitals are only a keyboard request, and isValidSerialNo accepts lowercase letters
            // as well.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        if (type == 2 || type == 3) {
            editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            // setFilters replaces the whole filter array, so for types 2 and 3 the length filter
            // set above is dropped and only DecimalDigitsFilter limits the input.
            editText.setFilters(new InputFilter[]{new DecimalDigitsFilter(2, 3)});

        }


        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = builder.create();


        dialog.show();

        // Set after show() so that it replaces the default dismiss-on-click. The dialog stays open
        // only on empty input.
        dialog.getButton(dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Boolean closeDialog = false;

                if (closeDialog) {
                    dialog.dismiss();
                } else {


                    // Empty or blank input marks the field with an error and keeps the dialog
                    // open.
                    if (editText != null && !editText.getText().toString().trim().isEmpty()) {
                        String value = editText.getText().toString().trim();
                        // Types 4, 6 and 7 compare against the user password. Success sets
                        // isPasswordValidated only in memory, unlike type 5, which also stores it.
                        if (type == 4 || type == 6 || type == 7) {

                            if (value.equals(pass)) {
                                isPasswordValidated = true;
                                doValidate(value, type);

                            } else {
                                Toast.makeText(mContext, R.string.please_enter_valid_password, Toast.LENGTH_SHORT).show();
                            }

                        } else if (type == 5) {

                            // The admin password also grants the user level, stores
                            // authentication, unlocks and opens the options.
                            if (value.equals(adminPass)) {
                                isPasswordValidated = true;
                                isAdminPasswordValidated = true;
                                PreferenceManager preferenceManager = new PreferenceManager(mContext);
                                preferenceManager.setAuthentication(true);
                                unLock();
                                showOptionsAlert();
                            } else if (value.equals(pass)) {
                                isPasswordValidated = true;
                                PreferenceManager preferenceManager = new PreferenceManager(mContext);
                                preferenceManager.setAuthentication(true);
                                unLock();
                            } else {
                                Toast.makeText(mContext, R.string.please_enter_valid_password, Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            // Types 1, 2, 3 and 8 need no password here, because doValidate checks
                            // the value itself.
                            doValidate(value, type);
                        }


                        // Reached on every non-empty entry, so a wrong password also closes the
                        // dialog after its toast.
                        dialog.dismiss();
                    } else {
                        editText.setError(getString(R.string.please_enter_valid_password));
                    }

                }


            }
        });
    }

    /**
     * Acts on a dialog entry by type, after any password check in showAlertwithEditText. Types 2
     * and 3 differ only in which of the AC and DC values comes from the entry.
     */
    private void doValidate(String value, int type) {

        if (type == 1) {


            // The dialog caps input at two digits, so any shorter entry is refused here.
            if (value.length() == 2) {


                showAlertDialogOnSsidChange(value);

            } else {
                Toast.makeText(SettingsActivity.this, R.string.invalidPassword, Toast.LENGTH_SHORT).show();
            }

        } else if (type == 2) {

            // Today's date as MMddyyyy in the US locale goes into the command.
            Date todayDate = Calendar.getInstance().getTime();
            SimpleDateFormat dtFormat = new SimpleDateFormat("MMddyyyy", Locale.US);
            String acCalibration = dtFormat.format(todayDate);
            // Rounding to three decimals happens before the range check, so 0.0004 becomes "0" and
            // is rejected. 8.0004 becomes "8" and is accepted. Input that the filter lets through
            // but that is no number, such as a lone ".", counts as "0".
            String finalValue = "0";
            try {
                // Rounds to at most three decimals. For example, 2.71828 gives 2.718 and 1.5 stays
                // 1.5.
                finalValue = dfThreeDecimalFormat.format(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The accepted range is 0.001 to 8.000, both ends included.
            if (Double.parseDouble(finalValue) >= 0.001 && Double.parseDouble(finalValue) <= 8.000) {

                // Pads to exactly three decimals, so 1.5 becomes 1.500 in the view, the command
                // and the singleton.
                String mFinalValue = String.valueOf(new DecimalFormat("0.000").format(Double.valueOf(finalValue)));

                tvAcValue.setText(mFinalValue);
                // Joins a fixed prefix, the new AC value, the DC value as currently shown, the
                // date and a fixed suffix. With AC 1.500 and DC 2.000 the middle reads 1.5002.000,
                // because the values have no separator, so both must keep the same three-decimal
                // form.
                final String newAcCalibration = "13C" + mFinalValue + tvDcValue.getText().toString().trim() + acCalibration + "7E";
                acCal = mFinalValue;
                dcCal = tvDcValue.getText().toString().trim();

                // The view and the singleton take the new value before the device acknowledges.
                // The acknowledgement writes them again.
                deviceInformationSingleton.setAcCalibration(acCal);
                deviceInformationSingleton.setDcCalibration(dcCal);

                // Cleared before the timer starts, so an acknowledgement from an earlier send does
                // not stop this retry.
                isCalibrationCommandReceived = false;

                // resend the calibration command every second until the KVM acknowledges it
                retryCoundownTimer = new CountDownTimer(6001L, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Each tick sends the command again until the receiver sets the flag, and
                        // then cancels the timer.
                        if (!isCalibrationCommandReceived) {
                            sendMessage(newAcCalibration);


                        } else {
                            retryCoundownTimer.cancel();
                        }
                    }

                    public void onFinish() {

                        retryCoundownTimer.cancel();
                        Toast.makeText(SettingsActivity.this, getString(R.string.could_not_set_calibration_factor), Toast.LENGTH_SHORT).show();
                    }
                }.start();

                Log.i("IN Ac cal", newAcCalibration);


            } else {
                Toast.makeText(SettingsActivity.this, R.string.invalidAcCalibration, Toast.LENGTH_SHORT).show();
            }

        } else if (type == 3) {

            Date todayDate = Calendar.getInstance().getTime();
            SimpleDateFormat dtFormat = new SimpleDateFormat("MMddyyyy", Locale.US);
            String acCalibration = dtFormat.format(todayDate);
            String finalValue = "0";
            try {
                finalValue = dfThreeDecimalFormat.format(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }


            if (Double.parseDouble(finalValue) >= 0.001 && Double.parseDouble(finalValue) <= 8.000) {
                String mFinalValue = String.valueOf(new DecimalFormat("0.000").format(Double.valueOf(finalValue)));

                tvDcValue.setText(mFinalValue);
                // Mirror of the AC case: the current AC text comes first, then the new DC value,
                // the date and the suffix.
                final String newDcCalibration = "13C" + tvAcValue.getText().toString().trim() + mFinalValue + acCalibration + "7E";
                acCal = tvAcValue.getText().toString().trim();
                dcCal = mFinalValue;

                deviceInformationSingleton.setAcCalibration(acCal);
                deviceInformationSingleton.setDcCalibration(dcCal);
                isCalibrationCommandReceived = false;

                // resend the calibration command every second until the KVM acknowledges it
                retryCoundownTimer = new CountDownTimer(6001L, 1000) {
                    public void onTick(long millisUntilFinished) {
                        if (!isCalibrationCommandReceived) {
                            sendMessage(newDcCalibration);


                        } else {
                            retryCoundownTimer.cancel();
                        }
                    }

                    public void onFinish() {

                        retryCoundownTimer.cancel();
                        Toast.makeText(SettingsActivity.this, getString(R.string.could_not_set_calibration_factor), Toast.LENGTH_SHORT).show();

                    }
                }.start();


                Log.i("IN Dc cal", newDcCalibration);


            } else {
                Toast.makeText(SettingsActivity.this, R.string.invalidDcCalibration, Toast.LENGTH_SHORT).show();
            }


        } else if (type == 4) {


            // The user password entered from the version row leads to the ground prompt, whose OK
            // button sends the offset request.
            showResetAlert(getString(R.string.please_short_input_to_ground), getString(R.string.ground));

        } else if (type == 5) {


        } else if (type == 6) {

            // Types 6 and 7 only reveal the values, and nothing is sent to the device.
            unLock();

        } else if (type == 7) {

            unLock();

        } else if (type == 8) {

            // The serial must be exactly eight characters. This also keeps the substring in
            // isValidSerialNo within range.
            if (value.length() == 8) {
                if (isValidSerialNo(value)) {

                    // The command is a fixed prefix, the eight-character serial and a fixed
                    // suffix.
                    String mSerialNumber = "188" + value + "05E";
                    sendMessage(mSerialNumber);
                    // Stored before any acknowledgement. The receiver reads it back from the
                    // singleton to update the view.
                    kvmSerialNo = value;
                    deviceInformationSingleton.setKvmSerialNo(kvmSerialNo);
                } else {
                    Toast.makeText(mContext, getString(R.string.enter_valid_serial_number), Toast.LENGTH_SHORT).show();

                }
            } else {
                Toast.makeText(mContext, getString(R.string.enter_valid_serial_number), Toast.LENGTH_SHORT).show();

            }


        }

    }

    /**
     * Accepts a letter first, any second character and six digits after that. For example,
     * AB123456 and A1123456 pass, while 1B123456 and AB12345X fail. Callers must pass at least
     * eight characters.
     */
    private boolean isValidSerialNo(String value) {

        boolean isSerialOne = value.matches("[a-zA-Z].*");
        boolean isValid = value.substring(2, 8).matches("[0-9]+");
        if (!isValid) {
            return false;
        }
        return isSerialOne;
    }

    /**
     * Hides the lock icon and shows both calibration values. It is called after a successful
     * password or when authentication was stored earlier.
     */
    private void unLock() {

        ivCalibrationlock.setVisibility(View.GONE);
        tvAcValue.setVisibility(View.VISIBLE);
        tvDcValue.setVisibility(View.VISIBLE);

    }

    /**
     * Input filter that checks the field's current text, before the edit, against a number pattern
     * and drops the edit when that text does not match.
     */
    public class DecimalDigitsFilter implements InputFilter {

        Pattern pattern;

        public DecimalDigitsFilter(int digitsBefore, int digitsAfter) {

            // With (2, 3) the pattern allows at most one digit followed by an optional dot with up
            // to two digits, or an empty string, or a lone dot.
            pattern = Pattern.compile("[0-9]{0," + (digitsBefore - 1) + "}+((\\.[0-9]{0," + (digitsAfter - 1) + "})?)||(\\.)?");

        }

        @Override
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                                   Spanned dest, int destStart, int destEnd) {
            // Because dest is the text before the edit, one character past the pattern still gets
            // in. 8.12 matches, so typing 3 gives 8.123, after which further input is refused. 1
            // matches, so 12 can be typed, and then nothing more, not even a dot. Deleting still
            // works because its replacement is empty either way.
            Matcher matcher = pattern.matcher(dest);
            if (!matcher.matches())
                return "";
            // Returning null keeps the typed text, while the empty string above drops it.
            return null;
        }
    }

    /**
     * Hands a command to whatever listens for MESSAGE_COMMUNICATOR in this app. The reply, if any,
     * arrives later on RESPONSE_COMMUNICATOR through mMessageReceiver.
     */
    private void sendMessage(String command) {
        Log.d("sender", "Broadcasting message");
        Intent intent = new Intent("MESSAGE_COMMUNICATOR");
        // You can also include some extra data.
        intent.putExtra("WRITE_COMMAND", command);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    Locale locale = new Locale("en", "US");

    /**
     * Instance fields are set at construction, before onCreate, so doValidate can use this
     * formatter even though it is declared last. The US locale gives a dot as the decimal
     * separator, which Double.parseDouble needs, and the default number instance keeps at most
     * three fraction digits.
     */
    final DecimalFormat dfThreeDecimalFormat = (DecimalFormat) NumberFormat.getInstance(locale);


    /**
     * Sets every swatch to black, then sets the one whose TcpUtils constant equals value to white.
     * A value that matches none leaves all of them black.
     */
    public void setLedColor(int value) {

        llRedLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        llBlueLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        llGreenLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        llPinkLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        llCyanLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBlack));

        if (value == TcpUtils.RED) {
            llRedLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        } else if (value == TcpUtils.BLUE) {
            llBlueLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorWhite));

        } else if (value == TcpUtils.GREEN) {
            llGreenLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        } else if (value == TcpUtils.PINK) {
            llPinkLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        } else if (value == TcpUtils.CYAN) {
            llCyanLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        }
    }
}
