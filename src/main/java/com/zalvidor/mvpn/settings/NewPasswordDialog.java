package com.zalvidor.mvpn.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalvidor.mvpn.R;

import java.lang.ref.WeakReference;

/**
 * The result goes back through MainApplication.finishRequestedDialog as a String: the matched
 * password on submit, or null when cancelled.
 */
public class NewPasswordDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "MVPN_NEW_PWD_DIALOG";

    /**
     * Buttons this dialog is using for cancel and submit action.
     */
    private Button bCancel, bSubmit;

    /**
     * Edit texts of entered password and confirm password.
     */
    private EditText etPassword, etCPassword;

    /**
     * Queued password to be set as the intent result.
     */
    private String mCurrentPassword;

    /**
     * Reference to our MainApplication object, so we can set result.
     */
    private WeakReference<MainApplication> mAppRef;

    /**
     * For current password rotation saving
     */
    private static Object mLock = new Object();
    /**
     * These are static so the typed text outlives a dialog instance that is recreated on rotation.
     * They are shared by every instance and guarded by mLock.
     */
    private static String mPwd;
    private static String mNPwd;

    /**
     * Constructs new Dialog for entering a new password
     *
     * @param pContext - Context of the dialog
     * @param app - Application which receives the dialog result
     */
    public NewPasswordDialog(Context pContext, MainApplication app) {
        super(pContext);
        mAppRef = new WeakReference<MainApplication>(app);
        // A tap outside cancels the dialog: that finishes it as cancel does
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishDialog();
            }
        });
    }

    /**
     * Initialize some elements in Dialog (like buttons, EditText) binds all needed listeners and
     * restore state of password and confirm password after rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_new_password);

        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        setTitle(R.string.dialog_update_password_title);

        etPassword = (EditText) findViewById(R.id.etNewPassword);
        etCPassword = (EditText) findViewById(R.id.etConfirmPassword);

        bCancel = (Button) findViewById(R.id.bCancel);
        bSubmit = (Button) findViewById(R.id.bSubmit);
        
        bCancel.setOnClickListener(this);
        bSubmit.setOnClickListener(this);

        // Locks on the instance, the same monitor PasswordWatcher uses when it updates
        // mCurrentPassword.
        synchronized(this) {
            bSubmit.setEnabled(mCurrentPassword != null);
        }

        PasswordWatcher pwdWatcher = new PasswordWatcher(this);
        etPassword.addTextChangedListener(pwdWatcher);
        etCPassword.addTextChangedListener(pwdWatcher);

        // Runs after the watchers are attached, so restoring text goes through them as well.
        restoreAfterRotation();
    }

    /**
     * Handle buttons onClick events
     */
    @Override
    public void onClick(View v) {

        Log.d(TAG, "onClick");

        // Make sure the reference to context still exists
        MainApplication app = mAppRef.get();
        if (app == null) {
            Log.d(TAG, "MainApplication object already removed");
            dismissDialog();
            return;
        }

        switch (v.getId()) {
            case R.id.bCancel:
                // The String cast picks the String overload. A null result means no password was
                // chosen.
                app.finishRequestedDialog((String)null);
                break;
            case R.id.bSubmit:
            	synchronized(this) {
            		// Submit is only enabled while mCurrentPassword is non-null, so normally this
            		// sends the matched password.
            		app.finishRequestedDialog( mCurrentPassword );
            	}
                break;
        }
        // Both buttons end by clearing the saved rotation text, so a later dialog starts empty.
        dismissDialog();
    }

    /**
     * Finishes current dialog without any password, by sending null as dialog result back
     */
    private void finishDialog() {
        Log.d(TAG, "finishDialog");

        // Make sure the reference to context still exists
        MainApplication app = mAppRef.get();
        if (app == null) {
            Log.d(TAG, "MainApplication object already removed");
            dismissDialog();
            return;
        }

        // Back and cancel report the same result: a null String.
        app.finishRequestedDialog((String)null);
        dismissDialog();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        finishDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown");
        boolean handled = false;
        switch (keyCode) {
            // Consumed here so back always finishes the request, whether it arrives as a key event
            // or through onBackPressed.
            case KeyEvent.KEYCODE_BACK:
                finishDialog();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void restoreAfterRotation() {
        Log.d(TAG, "restoreAfterRotation");
        // Lock order is mLock, then the dialog monitor.
        synchronized(mLock) {
            if (mPwd != null) {
                if(etPassword != null) {
                    // Clearing first and then appending leaves the cursor at the end of the
                    // restored text.
                    etPassword.setText("");
                    etPassword.append(mPwd);
                }
            }
            if (mNPwd != null) {
                if(etCPassword != null) {
                    etCPassword.setText("");
                    etCPassword.append(mNPwd);
                }
            }
            synchronized(this) {
                // Recomputes the match from the saved values directly. A mismatch leaves submit in
                // the state set in onCreate.
                if (mNPwd != null && mNPwd.length()>0 && mNPwd.equals(mPwd)) {
                    mCurrentPassword = mPwd;
                    bSubmit.setEnabled(mCurrentPassword != null);
                }
            }
        }
    }

    private void clearPwdRotation() {
        synchronized(mLock) {
            // Runs under mLock rather than the dialog monitor that PasswordWatcher uses for this
            // field.
            mCurrentPassword = null;
            mPwd = null;
            mNPwd = null;
        }
    }

    private void dismissDialog() {
        clearPwdRotation();
        this.dismiss();
    }

    /**
     * Listens to text changes in entered and confirm passwords
     *
     */
    private static class PasswordWatcher implements TextWatcher {

    	/**
         * Reference to dialog this watcher is attached to.
         */
        private WeakReference<NewPasswordDialog> mDialogRef;

        public PasswordWatcher(NewPasswordDialog dialog) {
        	mDialogRef = new WeakReference<NewPasswordDialog>(dialog);
        }

        /**
         * Validates both passwords to be the same and not empty
         */
        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged");
            
            NewPasswordDialog dialog = mDialogRef.get();
            // Ignores changes while the dialog is not showing, including text restored during
            // onCreate.
            if(dialog == null || !dialog.isShowing()) {
                Log.d(TAG, "Dialog object already removed or hidden");
                return;
            }
            String pwd = dialog.etPassword.getText().toString();
            String npwd = dialog.etCPassword.getText().toString();
            synchronized(dialog) {
                // A password is accepted only when it is non-empty and both fields match exactly.
                // For example, "ab" and "ab" enable submit, while "ab" and "aB" do not.
                if (pwd.equals(npwd) && pwd.length() > 0) {
                    dialog.mCurrentPassword = pwd;
                    Log.d(TAG, "Current password updated to new password.");
                } else {
                    dialog.mCurrentPassword = null;
                }
                dialog.bSubmit.setEnabled(dialog.mCurrentPassword != null);
            }
            // Both fields are always saved, matched or not, so rotation restores exactly what was
            // typed.
            synchronized(mLock) {
                mPwd = pwd;
                mNPwd = npwd;
            }
        }

        public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void  onTextChanged(CharSequence s, int start, int before, int count) {}
    }
}
