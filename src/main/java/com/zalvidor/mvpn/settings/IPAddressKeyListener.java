/*
 * Limits an IPv4 field to the digits 0–9 and the dot, and asks for a phone-class keyboard.
 */
package com.zalvidor.mvpn.settings;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener for IPv4 address fields: digits and dots only.
 */
public class IPAddressKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED_CHARS = "0123456789.".toCharArray();

    /**
     * One shared listener, created on first use; it has no per-field state.
     */
    private static IPAddressKeyListener sInstance;

    public static IPAddressKeyListener getInstance() {
        if (sInstance == null) {
            sInstance = new IPAddressKeyListener();
        }
        return sInstance;
    }

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED_CHARS;
    }

    public int getInputType() {
        // The phone keyboard class offers digits and symbols, and getAcceptedChars filters out
        // everything except digits and the dot.
        return InputType.TYPE_CLASS_PHONE;
    }
}
