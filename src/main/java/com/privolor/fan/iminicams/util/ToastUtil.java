/*
 * Shows short toasts and simple dialogs. showConfirm uses the support AlertDialog and returns the
 * dialog. Both showDialog overloads use the platform AlertDialog and return the builder, so their
 * callers get no handle on the dialog that is shown.
 */
package com.privolor.fan.iminicams.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.privolor.fan.iminicams.R;

public class ToastUtil {
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a question with OK and Cancel. The returned dialog is already showing.
     */
    public static android.support.v7.app.AlertDialog showConfirm(Context context, String message, String ok,
                                                                 DialogInterface.OnClickListener listener) {
        // The Cancel text comes from the app's strings, and its null listener makes that button
        // only close the dialog.
        return new android.support.v7.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(ok, listener)
                .setNegativeButton(R.string.str_Cancel, null)
                .show();
    }

    public static AlertDialog.Builder showDialog(Context context, String title, String message, String ok,
                                                 DialogInterface.OnClickListener listener) {
        // Passing null for cancel gives a dialog with only the OK button.
        return showDialog(context, title, message, ok, listener, null);
    }

    /**
     * Shows a message with an OK button and, when cancel is given, a Cancel button that only
     * closes it. Returns the builder of the dialog shown.
     */
    public static AlertDialog.Builder showDialog(Context context, String title, String message, String ok,
                                                 DialogInterface.OnClickListener listener, String cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, listener);
        if (cancel != null) {
            builder.setNegativeButton(cancel, null);
        }
        builder.show();
        // Builder.show creates a new dialog on each call, so showing the returned builder again
        // opens a second one.
        return builder;
    }
}
