/*
 * Loads the two native engine libraries when the class is first initialized and exposes their
 * native start call.
 */
package com.zalvidor.mvpn.service;

public class SshEngine {
    static {

        System.loadLibrary("sshengine_usermode");
        System.loadLibrary("sshengine_wrapper");
    }

    public native static int start();
}
