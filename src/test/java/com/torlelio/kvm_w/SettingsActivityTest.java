package com.torlelio.kvm_w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torlelio.kvm_w.activities.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The settings screen, opened from the connected main screen's settings button. */
public class SettingsActivityTest extends MeterTestBase {

    /**
     * Null once a test has destroyed the settings screen itself, so closeSettings skips it.
     */
    private ActivityController<SettingsActivity> screen;
    private SettingsActivity settings;

    @After
    public void closeSettings() {
        // Settings is destroyed before the main screen's controller; the null checks cover tests
        // that never opened one or already closed it.
        if (screen != null) screen.pause().stop().destroy();
        if (controller != null) controller.destroy();
        controller = null;
    }

    /**
     * The connection must exist before the settings button is clicked, so connect always runs
     * first.
     */
    private SettingsActivity open() throws Exception {
        connect();
        return openFromMain();
    }

    /**
     * The intent comes from the main screen itself, so whatever it attaches reaches
     * SettingsActivity unchanged; without it, every action reports that the meter is disconnected.
     */
    private SettingsActivity openFromMain() {
        click(R.id.btn_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The main screen is moved to the background, as on a device, before the settings screen
        // is set up over it.
        controller.pause().stop();
        screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Stored as well as returned, because shows and tap read the settings field.
        return settings = screen.get();
    }

    private String shows(int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        settings.findViewById(id).performClick();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private static void enter(int field, String value) {
        ((EditText) dialog().findViewById(field)).setText(value);
        confirm();
    }

    private static void enter(String value) {
        // The password, SSID, calibration and serial dialogs all reuse the et_adminPassword field.
        enter(R.id.et_adminPassword, value);
    }

    private static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private boolean toasted(int message) throws Exception {
        // Only the most recent toast counts, so a matching toast that another toast has replaced
        // before the check is missed.
        return until(() -> settings.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutDeviceInformationEveryActionSaysDisconnected() {
        // Built without an intent, so the screen has no device information.
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = screen.get();
        tap(R.id.llRedLayout);
        assertEquals(settings.getString(R.string.cannot_perform_action),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void showsTheMetersInformationAndLedColour() throws Exception {
        meter.led = '5';
        meter.acCalibration = "1.250";
        meter.dcCalibration = "0.980";
        // The stored date is MMddyyyy; "11302026" is shown as 11/30/2026.
        meter.calibrationDate = "11302026";
        open();
        assertEquals("KVM-W_PINK_07", shows(R.id.tv_ssidValue));
        assertEquals("1.250", shows(R.id.tv_AcValue));
        assertEquals("0.980", shows(R.id.tv_DcValue));
        assertEquals("Firmware version: 01.04", shows(R.id.tvFirmwareVersion));
        assertEquals("KVM serial: AB123456", shows(R.id.tvSerialNo));
        assertEquals("Last calibrated on: 11/30/2026", shows(R.id.tvLastCalibratedDate));
        assertEquals("App version: 1.4.0", shows(R.id.tvAppVersion));
        assertEquals(settings.getString(R.string.fcc_id), shows(R.id.tvFccId));
        // With led '5' the pink swatch is marked white and the red one stays black.
        assertEquals(Color.WHITE, ((ColorDrawable) settings.findViewById(R.id.llPinkLayout).getBackground()).getColor());
        assertEquals(Color.BLACK, ((ColorDrawable) settings.findViewById(R.id.llRedLayout).getBackground()).getColor());
    }

    @Test
    public void ledColourChangesOnTheMeterAndTheMainScreen() throws Exception {
        open();
        // Back to the live readouts and into settings again: the command still goes out once.
        settings.onBackPressed();
        screen.pause().stop().destroy();
        controller.restart().resume();
        // Gives the resumed main screen two seconds to run before settings is opened again.
        StartApp.runFor(2000);
        openFromMain();
        // Counts toasts first, so the later check proves that exactly one success toast followed
        // the second visit.
        int toasts = ShadowToast.shownToastCount();
        tap(R.id.llGreenLayout);
        confirm();
        assertTrue(toasted(R.string.led_color_changed_successfully));
        // Leaves time for a duplicate reply to raise a second toast.
        StartApp.runFor(1000);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(until(settings::isFinishing));
        screen.pause().stop().destroy();
        screen = null;
        // The settings screen is finishing, so it is destroyed and the main screen is resumed to
        // show the new colour in its SSID.
        StartApp.runFor(100);
        controller.restart().resume();
        assertTrue(until(() -> text(R.id.tvSsidValue).equals("KVM-W_GREEN_07")));
        ImageView led = main.findViewById(R.id.iv_current_flash);
        assertEquals(R.drawable.drawable_circle_green, shadowOf(led.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ssidNumberTakesTwoDigits() throws Exception {
        open();
        tap(R.id.tv_ssidValue);
        // One digit is rejected with the invalid-password toast.
        enter("4");
        assertTrue(toasted(R.string.invalidPassword));
        tap(R.id.tv_ssidValue);
        enter("42");
        // After a valid number a second dialog asks for confirmation before the command goes out.
        confirm();
        assertTrue(toasted(R.string.ssid_number_changed_successfully));
        assertEquals("42", meter.ssidNumber);
    }

    @Test
    public void calibrationUnlockedByTheUserPasswordIsSentUntilAcknowledged() throws Exception {
        open();
        tap(R.id.iv_lock);
        // A wrong password leaves the calibration values hidden; "782013" unlocks them.
        enter("000000");
        assertTrue(toasted(R.string.please_enter_valid_password));
        assertEquals(View.GONE, settings.findViewById(R.id.tv_AcValue).getVisibility());
        tap(R.id.iv_lock);
        enter("782013");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_AcValue).getVisibility());
        // A lone decimal point passes the input filter and counts as out of range.
        tap(R.id.tv_AcValue);
        enter(".");
        assertTrue(toasted(R.string.invalidAcCalibration));
        tap(R.id.tv_DcValue);
        enter(".");
        assertTrue(toasted(R.string.invalidDcCalibration));
        tap(R.id.tv_AcValue);
        // "9" is outside the accepted calibration range.
        enter("9");
        assertTrue(toasted(R.string.invalidAcCalibration));
        tap(R.id.tv_AcValue);
        enter("1.5");
        assertTrue(toasted(R.string.calibration_changed_successfully));
        // Taken after the acknowledgement; the screen shows MM/dd/yyyy and the meter stores
        // MMddyyyy.
        Date today = new Date();
        assertEquals("1.500", shows(R.id.tv_AcValue));
        assertEquals("Last calibrated on: " + new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(today),
                shows(R.id.tvLastCalibratedDate));
        assertEquals("1.500", meter.acCalibration);
        assertEquals(new SimpleDateFormat("MMddyyyy", Locale.US).format(today), meter.calibrationDate);
    }

    @Test
    public void adminChangesPasswordAndSerialNumber() throws Exception {
        open();
        tap(R.id.iv_lock);
        // This password opens the admin dialog with its change options.
        enter("121916");
        dialog().findViewById(R.id.changePassword).performClick();
        ((EditText) dialog().findViewById(R.id.etNewPassword)).setText("123456");
        // With no current password entered, the change is refused.
        enter(R.id.etConfirmPassword, "123456");
        assertTrue(toasted(R.string.invalid_current_password));
        ((EditText) dialog().findViewById(R.id.etOldPassword)).setText("782013");
        // The correct current password but a confirmation that differs is refused.
        enter(R.id.etConfirmPassword, "654321");
        assertTrue(toasted(R.string.new_password_and_confirm_password_should_be_same));
        enter(R.id.etConfirmPassword, "123456");
        assertTrue(toasted(R.string.password_changed_successfully));
        tap(R.id.tv_AcValue);
        // The new password now unlocks, so the next tap opens the AC value dialog, whose hint
        // proves it.
        enter("123456");
        tap(R.id.tv_AcValue);
        assertEquals(settings.getString(R.string.ac_value_hint),
                ((EditText) dialog().findViewById(R.id.et_adminPassword)).getHint().toString());

        tap(R.id.iv_lock);
        dialog().findViewById(R.id.changeSerialNo).performClick();
        // Refused: it differs from the accepted serial only in starting with a digit.
        enter("1B123456");
        assertTrue(toasted(R.string.enter_valid_serial_number));
        tap(R.id.iv_lock);
        dialog().findViewById(R.id.changeSerialNo).performClick();
        enter("AB654321");
        // The label updates asynchronously once the meter acknowledges, so it is polled.
        assertTrue(until(() -> shows(R.id.tvSerialNo).equals("KVM serial: AB654321")));
        assertEquals("AB654321", meter.kvmSerial);
    }

    @Test
    public void boardResetIsAcknowledgedAndClosesTheScreen() throws Exception {
        open();
        // Reset asks for confirmation, and the acknowledgement closes the screen.
        tap(R.id.iv_boardReset);
        confirm();
        assertTrue(toasted(R.string.kvm_resetted_successfully));
        assertTrue(until(settings::isFinishing));
    }

    @Test
    public void inputShortedToGroundFromTheVersionRow() throws Exception {
        open();
        // The hidden test is reached by long-pressing the version row, then a password and a
        // confirmation.
        settings.findViewById(R.id.llVersionLayout).performLongClick();
        enter("782013");
        confirm();
        assertTrue(toasted(R.string.input_shorted_to_ground));
    }

    @Test
    public void meterThatRefusesOrStaysSilent() throws Exception {
        // A refusing meter yields the not-acknowledged toast.
        meter.refuse = true;
        open();
        tap(R.id.llRedLayout);
        confirm();
        assertTrue(toasted(R.string.kvm_did_not_acknowledge_your_command));
        meter.refuse = false;
        // A silent meter never replies, so the calibration command gives up with its own failure
        // toast.
        meter.silent = true;
        tap(R.id.iv_lock);
        enter("782013");
        tap(R.id.tv_DcValue);
        enter("2");
        assertTrue(toasted(R.string.could_not_set_calibration_factor));
    }
}
