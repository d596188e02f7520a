/*
 * Static UI helpers that show a two-button alert dialog, show short toasts, and turn the device
 * LED color codes from TcpUtils into a color name or a circle drawable. The dialog built by
 * showAlertDialog is kept in one static field, so dismissDialog can close it later from anywhere.
 * Only the most recent dialog is held: each new call replaces the reference, and dismissDialog
 * then reaches only that newest one. Both LED mappings check the same seven codes in the same
 * order, and give an empty string or null for any other value.
 */
package com.torlelio.kvm_w.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.torlelio.kvm_w.R;
import com.torlelio.kvm_w.enums.ColorEnum;

public class Helper {

    /**
     * Shared by every caller and overwritten on each showAlertDialog call, so it only ever points
     * at the last dialog created.
     */
    private static AlertDialog alertDialog = null;

    public static void showAlertDialog(final Context context,
                                       final String title,
                                       final String message,
                                       final String positiveText,
                                       final String negativeText,
                                       final DialogInterface.OnClickListener positiveClickListener,
                                       final DialogInterface.OnClickListener negativeClickListener, final boolean isCancelable) {

        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle(title);
            alert.setMessage(message);
            alert.setPositiveButton(positiveText, positiveClickListener);
            alert.setNegativeButton(negativeText, negativeClickListener);

            alertDialog = alert.create();
            // The buttons are recolored inside onShow because AlertDialog creates its buttons when
            // the dialog is shown, so getButton gives nothing usable straight after create.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    //noinspection ConstantConditions
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                    //noinspection ConstantConditions
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                }
            });
            //Setting dialog cancellable
            alert.setCancelable(isCancelable);
            // Applying isCancelable on the created dialog is what decides whether the back key can
            // cancel it, since the builder's setting is only read when create runs.
            alertDialog.setCancelable(isCancelable);
            alertDialog.show();

        } catch (NullPointerException e) {
            // A NullPointerException while building or showing is only printed, so the caller gets
            // no sign that no dialog appeared and alertDialog may still hold the earlier one.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if no dialog has been shown yet; otherwise it dismisses the last one created,
     * even if that one is already closed.
     */
    public static void dismissDialog() {
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    public static void ShowToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Example: a code of 3 matches TcpUtils.GREEN, giving "GREEN"; a code of 0 or 8 matches no
     * branch and leaves the empty default.
     */
    public static String getLedGlowColor(int deviceLedColor) {
        String ledGlowColor = "";
        if (deviceLedColor == TcpUtils.RED)
            ledGlowColor = ColorEnum.RED.name();
        else if (deviceLedColor == TcpUtils.BLUE)
            ledGlowColor = ColorEnum.BLUE.name();
        else if (deviceLedColor == TcpUtils.GREEN)
            ledGlowColor = ColorEnum.GREEN.name();
        else if (deviceLedColor == TcpUtils.YELLOW)
            ledGlowColor = ColorEnum.YELLOW.name();
        else if (deviceLedColor == TcpUtils.PINK)
            ledGlowColor = ColorEnum.PINK.name();
        else if (deviceLedColor == TcpUtils.CYAN)
            ledGlowColor = ColorEnum.CYAN.name();
        else if (deviceLedColor == TcpUtils.WHITE)
            ledGlowColor = ColorEnum.WHITE.name();
        return ledGlowColor;
    }

    /**
     * Same branches as getLedGlowColor but loads a drawable resource, so an unmatched code returns
     * null and the caller must check for it before using it.
     */
    public static Drawable getLedGlowColorDrawable(Context context, int deviceLedColor) {
        Drawable drawable = null;
        if (deviceLedColor == TcpUtils.RED)
            drawable = ContextCompat.getDrawable(context, R.drawable.drawable_circle_red);
        else if (deviceLedColor == TcpUtils.BLUE)
            drawable = ContextCompat.getDrawable(context, R.drawable.drawable_circle_blue);
        else if (deviceLedColor == TcpUtils.GREEN)
            drawable = ContextCompat.getDrawable(context, R.drawable.drawable_circle_green);
        else if (deviceLedColor == TcpUtils.YELLOW)
            drawable = ContextCompat.getDrawable(context, R.drawable.drawable_circle_yellow);
        else if (deviceLedColor == TcpUtils.PINK)
            drawable = ContextCompat.getDrawable(context, R.drawable.drawable_circle_pink);
        else if (deviceLedColor == TcpUtils.CYAN)
            drawable = ContextCompat.getDrawable(context, R.drawable.drawable_circle_cyan);
        else if (deviceLedColor == TcpUtils.WHITE)
            drawable = ContextCompat.getDrawable(context, R.drawable.drawable_circle_white);
        return drawable;
    }
}
