/*
 * An OK/Cancel dialog that reports the user's choice to its host activity. newInstance puts the
 * message into the fragment arguments, which Android keeps when it recreates the fragment, and
 * onCreateDialog reads the message back from there. onAttach keeps the host as the listener only
 * if it implements NoticeListener. Each button passes this dialog to the matching listener method.
 */
package com.rb.teke_driver.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A message with OK and Cancel; the hosting activity hears the answer through NoticeListener.
 */
public class CustomDialog extends DialogFragment {

    public interface NoticeListener {
        void onDialogPositiveClick(DialogFragment dialogFragment);

        void onDialogNegativeClick(DialogFragment dialogFragment);
    }

    private NoticeListener listener;

    public static CustomDialog newInstance(String message) {
        CustomDialog dialog = new CustomDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement NoticeListener leaves the listener null, so both buttons
        // just close the dialog.
        if (context instanceof NoticeListener)
            listener = (NoticeListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check lets the dialog work in hosts that do not listen for the
                        // answer.
                        if (listener != null)
                            listener.onDialogPositiveClick(CustomDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onDialogNegativeClick(CustomDialog.this);
                    }
                })
                .create();
    }
}
