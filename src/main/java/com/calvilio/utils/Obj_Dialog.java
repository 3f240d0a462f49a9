/*
 * Shows alert dialogs with one, two or three buttons whose clicks are passed to a ButtonOnClick,
 * and keeps one progress dialog that can be shown now and dismissed later. Each alert is built and
 * shown in a single call and is not kept. Only the progress dialog is stored in a field, so
 * dismissProgressDialog acts on the one shown most recently.
 */
package com.calvilio.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Obj_Dialog {
    Context context;
    ProgressDialog progressDialog;
    /**
     * Listener used only by the three-argument showAlertDialog1; the caller must assign it before
     * that dialog's button is pressed.
     */
    public ButtonOnClick boc;

    /**
     * Implementers supply all three methods even when a dialog has fewer buttons; each show method
     * decides which button calls which method.
     */
    public interface ButtonOnClick {
        void onClickButton1();
        void onClickButton2();
        void onClickButton3();
    }

    public Obj_Dialog(Context context) {
        this.context = context;
        // An unshown dialog is created up front so dismissProgressDialog can be called before any
        // showProgressDialog.
        progressDialog = new ProgressDialog(context);
    }

    public void showAlertDialog(String dialog_Title, String dialog_Message, String button_Message) {
        new AlertDialog.Builder(context)
                .setTitle(dialog_Title)
                .setMessage(dialog_Message)
                .setNegativeButton(button_Message, new DialogInterface.OnClickListener() {
                    // The builder's button closes the dialog by itself, so no action is needed
                    // here.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // close dialog
                    }
                })
                .show();
    }

    public void showAlertDialog1(String dialog_Title, String dialog_Message, String button_Message) {
        new AlertDialog.Builder(context)
                .setTitle(dialog_Title)
                .setMessage(dialog_Message)
                .setNegativeButton(button_Message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boc.onClickButton1();
                    }
                })
                .show();
    }

    /**
     * Blocks back-press and outside-tap dismissal with setCancelable(false), so the button, and
     * with it onClickButton1, is the only way out.
     */
    public void showAlertDialog1(String dialog_Title, String dialog_Message, String button_Message, final ButtonOnClick btn) {
        new AlertDialog.Builder(context)
                .setTitle(dialog_Title)
                .setMessage(dialog_Message)
                .setNegativeButton(button_Message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btn.onClickButton1();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The positive button calls onClickButton1 and the negative button calls onClickButton2;
     * onClickButton3 is not used here.
     */
    public void showAlertDialog2(String dialog_Title, String dialog_Message, String button_Message1, String button_Message2, final ButtonOnClick btn) {
        new AlertDialog.Builder(context)
                .setTitle(dialog_Title)
                .setMessage(dialog_Message)
                .setPositiveButton(button_Message1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btn.onClickButton1();
                    }
                })
                .setNegativeButton(button_Message2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btn.onClickButton2();
                    }
                })
                .show();
    }

    /**
     * The positive, neutral and negative buttons map to onClickButton1, onClickButton2 and
     * onClickButton3, in that order.
     */
    public void showAlertDialog3(String dialog_Title, String dialog_Message, String button_Message1, String button_Message2, String button_Message3, final ButtonOnClick btn) {
        new AlertDialog.Builder(context)
                .setTitle(dialog_Title)
                .setMessage(dialog_Message)
                .setPositiveButton(button_Message1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btn.onClickButton1();
                    }
                })
                .setNeutralButton(button_Message2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btn.onClickButton2();
                    }
                })
                .setNegativeButton(button_Message3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btn.onClickButton3();
                    }
                })
                .show();
    }

    public void showProgressDialog(String dialog_Title, String dialog_Message) {
        // Replaces the stored dialog with a newly shown one.
        progressDialog = ProgressDialog.show(context, dialog_Title, dialog_Message);
    }

    public void dismissProgressDialog() {
        // The isShowing check turns dismissing an unshown or already dismissed dialog into a
        // no-op.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
