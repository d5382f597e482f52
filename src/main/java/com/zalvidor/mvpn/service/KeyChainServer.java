/*
 * Runs an Android service that listens on a local socket and answers a line-based protocol from
 * local clients with data from the Android KeyChain: the cached alias, a certificate or public key
 * from a chain, a key identifier, and raw RSA signatures. start() creates the CmdHandler, the
 * server socket and the accept thread once. The thread's run loop accepts connections, refuses
 * other app uids, parses each Command and dispatches it through execute. Private-key work goes
 * through PrivateKeyOp subclasses run by doPrivateKeyOp, replies are length-prefixed, and the
 * cached alias in SharedPreferences is removed whenever a KeyChainException reaches execute.
 */
package com.zalvidor.mvpn.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;

import com.zalvidor.mvpn.common.WeakObjectNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;

public class KeyChainServer extends Service {
    private static final String TAG = "KCS_SERVER";

    /**
     * Class.toString() yields "class " followed by the full class name, so the preference file
     * name carries that text plus the suffix.
     */
    public static final String KC_SHARED_PREF_NAME = KeyChainServer.class.toString() + "_PREF";
    /**
     * Preference key holding the alias returned by choosePrivateKeyAlias; execute removes it after
     * a KeyChainException.
     */
    public static final String KC_SHARED_PREF_CALIAS_PREF = "cachedAlias";
    public static final String KC_SHARED_PREF_CSUBJECTDN_PREF = "cachedSubjectDN";

    private Thread mAccThread;
    private CmdHandler mCmdHandler;
    private LocalServerSocket mServerSocket;
    private Messenger mMessenger;
    /**
     * Set in onCreate and read by the accept thread when it builds Signer and PrivateKeyInfo ops
     * and fetches certificate chains.
     */
    private Context mCtx;

    /**
     * mMessenger is created only in start(), so binding relies on onCreate or onStartCommand
     * having run start() without error.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, String.format("Executing onBind. handler=%s", mCmdHandler));
        return mMessenger.getBinder();
    }

    /**
     * start() returns at once when the socket already exists, so repeated start commands do not
     * create a second server; START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "Service started");

        try {
            start("kcs_server");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start KeyChain API");
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");

        // Assigned before start() so the accept thread never sees a null context when it handles
        // its first command.
        mCtx = getBaseContext();

        // Create new server routine if the command handler
        // or the server socket is missing
        if(mCmdHandler == null ||
                mServerSocket == null) {
            try {
                start("kcs_server");
            } catch (Exception e) {
                Log.e(TAG, "Failed to start KeyChain API", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            stop();
        } catch (Exception e) {
            Log.e(TAG, "Exception while stopping KeyChainServer", e);
        }
        super.onDestroy();
    }

    /**
     * Creation order matters: the handler must receive its thread through setThread before the
     * thread starts, because run() reads mThread on its first loop check.
     */
    public void start(String addr) throws IOException {

        // Avoid socket and thread re-creation
        if(mServerSocket == null) {

            Log.i(TAG, "Starting KC server");
            // Handler's no-argument constructor binds to the calling thread's Looper, so
            // handleMessage runs on the service's main thread while run() runs on mAccThread.
            mCmdHandler = new CmdHandler(this);
            // If binding the name fails, the IOException leaves mServerSocket null, so the next
            // start() call tries again.
            mServerSocket = new LocalServerSocket(addr);
            mAccThread = new Thread(mCmdHandler);
            mCmdHandler.setThread(mAccThread);
            mMessenger = new Messenger(mCmdHandler);

            Log.i(TAG, String.format("Executing start. handler=%s", mCmdHandler));
            mAccThread.start();
        }
    }

    /**
     * Interrupts the thread before closing the socket so that the accept woken up below finds the
     * interrupt flag set and returns.
     */
    public void stop() throws IOException {

        Log.i(TAG, String.format("Closing thread %s", mAccThread));
        if(mAccThread != null) {

            mAccThread.interrupt();
            mAccThread = null;
        }

        Log.i(TAG, String.format("Closing socket %s", mServerSocket));
        if(mServerSocket != null) {

            // Connect once to wake up the blocked accept() call
            LocalSocket ls = new LocalSocket();
            // accept() does not react to interrupt(); this throwaway connection makes it return so
            // run() can see the flag, close the socket and exit.
            ls.connect(mServerSocket.getLocalSocketAddress());
            ls.close();
            mServerSocket.close();
            mServerSocket = null;
        }
    }

    /**
     * Resolves the weak reference held by the handler; throws once the service has been garbage
     * collected so callers can give up quietly.
     */
    private static KeyChainServer getKeyChainServer(WeakReference<KeyChainServer> kcsRef) throws WeakObjectNotFoundException {

        KeyChainServer kcs = kcsRef.get();
        if(kcs == null) {
            String msg = "KeyChainServer object not exists.";
            Log.e(TAG, msg);
            throw new WeakObjectNotFoundException();
        }
        return kcs;
    }

    /**
     * Serves two roles: as a Runnable it is the accept loop on mAccThread, and as a Handler it
     * receives Messenger messages from bound clients.
     */
    public static class CmdHandler extends Handler implements Runnable {
        public static final int ALIAS = 1;

        private String mAlias;
        /**
         * Monitor notified by handleMessage when an ALIAS message stores a new mAlias.
         */
        private Object mSignal = new Object();

        private WeakReference<KeyChainServer> mKeyChainServerRef;
        private Thread mThread;

        public CmdHandler(KeyChainServer kcs) {
            mKeyChainServerRef = new WeakReference<>(kcs);
        }

        public void setThread(Thread t) {
            mThread = t;
        }

        /**
         * Concatenates the arrays in argument order; for example {1,2} and {3} give {1,2,3}. A
         * null argument array element throws NullPointerException.
         */
        public byte[] arrayCombine(byte[]... arrays) {

            int size = 0;
            for (int i = 0; i < arrays.length; i++)
                size += arrays[i].length;

            byte[] res = new byte[size];

            int off = 0;
            for (int i = 0; i < arrays.length; i++) {
                System.arraycopy(arrays[i], 0, res, off, arrays[i].length);
                off += arrays[i].length;
            }

            return res;
        }

        @Override
        public void run() {

            KeyChainServer kcs;
            try {
                // The service is resolved once and held strongly for the rest of the loop.
                kcs = getKeyChainServer(mKeyChainServerRef);
            } catch (WeakObjectNotFoundException e) {
                return;
            }

            try {
                while (!mThread.isInterrupted()) {
                    Log.i(TAG, "Waiting for connection");
                    LocalSocket ls = kcs.mServerSocket.accept();

                    // Reached after stop() makes its wake-up connection; that connection is closed
                    // unanswered and the thread ends.
                    if(mThread.isInterrupted()) {
                        ls.close();
                        return;
                    }

                    Log.i(TAG, "New connection");

                    try {
                        // Only this app and the system may use the user's keys
                        final int uid = ls.getPeerCredentials().getUid();
                        if (uid != Process.myUid() && uid >= Process.FIRST_APPLICATION_UID) {
                            Log.e(TAG, "Refusing connection of uid " + uid);
                            // continue still passes through the finally block, so the refused
                            // socket is closed.
                            continue;
                        }

                        InputStream is = ls.getInputStream();
                        OutputStream os = ls.getOutputStream();

                        Command cmd = new Command();
                        // Commands are read one after another on the same connection until
                        // readFrom fails (end of stream or malformed input) or execute returns
                        // false.
                        while (cmd.readFrom(is)) {
                            if(!execute(cmd, os)) {
                                break;
                            }
                        }
                    } finally {
                        ls.close();
                    }
                }
            } catch (IOException ex) {
                Log.e(TAG, "Fatal IO Error: " + ex.getMessage(), ex);
            } catch (InterruptedException ex) {
                Log.e(TAG, "Interrupted: " + ex.getMessage(), ex);
                // Restores the interrupt flag that was cleared when the exception was thrown.
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                Log.e(TAG, "Fatal error: " + ex.getMessage(), ex);
            }
        }

        /**
         * Returns true to keep reading from the connection and false to close it. Any code not
         * listed in the switch returns false without sending a reply.
         */
        private Boolean execute(Command cmd, OutputStream os) throws InterruptedException {
            KeyChainServer kcs;
            try {
                kcs = getKeyChainServer(mKeyChainServerRef);
            } catch (WeakObjectNotFoundException e) {
                return false;
            }

            try {
                switch (cmd.mCode) {
                    case Command.ALIAS:
                        Log.i(TAG, "Processing Command.ALIAS");
                        sendAlias(os);
                        break;
                    case Command.CERT:
                    case Command.PUBKEY:
                        sendCertificateData(cmd.mCode, cmd.mAlias, cmd.mId, os);
                        break;
                    case Command.SIGN:
                        Log.i(TAG, "Processing Command.SIGN");
                        Signer sig = new Signer(kcs.mCtx, cmd.mAlias, cmd.mData);
                        doPrivateKeyOp(sig, os);
                        break;
                    case Command.KEYINFO:
                        Log.i(TAG, "Processing Command.KEYINFO");
                        PrivateKeyInfo ki = new PrivateKeyInfo(kcs.mCtx, cmd.mAlias);
                        doPrivateKeyOp(ki, os);
                        break;
                    default:
                        return false;
                }
                return true;
            } catch (KeyChainException e) {
                Log.e(TAG, "execute() has failed / KeyChainException", e);
                try {

                    // Clear the cached alias (e.g. card removed)
                    SharedPreferences keyChainPref = kcs.getSharedPreferences(KeyChainServer.KC_SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor kcPrefEditor = keyChainPref.edit();
                    Log.i(TAG, "Removing alias from preferences 2");
                    kcPrefEditor.remove(KeyChainServer.KC_SHARED_PREF_CALIAS_PREF);
                    // commit() writes synchronously, so the alias is gone before the reply is
                    // sent.
                    kcPrefEditor.commit();
                    
                    sendBytes(os, null);
                } catch (IOException ee) {
                    Log.e(TAG, "snedBytes() has failed / IOException", ee);
                }
            } catch (IOException e) {
                Log.e(TAG, "execute() has failed / IOException", e);
            }
            return false;
        }

        /**
         * Replies with the cached alias, for example "mykey" goes out as "5:mykey", or with '!'
         * when no alias is cached.
         */
        private void sendAlias(OutputStream os) throws InterruptedException, KeyChainException, IOException {
            String alias = choosePrivateKeyAlias("");
            if (alias == null) {
                sendBytes(os, null);
            } else {
                sendBytes(os, alias.getBytes());
            }
        }

        /**
         * iCer is an index into the certificate chain of the alias. A missing chain or an
         * out-of-range index gets the one-byte reply '?' and returns normally, so the connection
         * stays open.
         */
        private void sendCertificateData(char cmd, String alias, int iCer, OutputStream os) throws KeyChainException,
                InterruptedException, IOException {
            KeyChainServer kcs;
            byte[] baData;
            try {
                kcs = getKeyChainServer(mKeyChainServerRef);
            } catch (WeakObjectNotFoundException e) {
                return;
            }

            X509Certificate[] certs = KeyChain.getCertificateChain(kcs.mCtx, alias);
            try {
                if (certs == null || iCer < 0 || iCer >= certs.length) {
                    Log.e(TAG, "KeyChainServer: cert index out of range");
                    sendBytes(os, new byte[] { (byte) '?' });
                } else {

                    switch (cmd) {
                        case Command.CERT:
                            // getEncoded() returns the DER encoding of the certificate.
                            baData = certs[iCer].getEncoded();
                            break;

                        case Command.PUBKEY:
                            baData = buildPublicKeyData(certs[iCer]);
                            break;

                        default:
                            throw new KeyChainException("sendCertificateData: Unknown command");
                    }

                    sendBytes(os, baData);
                }
            } catch (CertificateEncodingException ex) {
                // Rethrown as KeyChainException so execute clears the cached alias and replies
                // '!'.
                throw new KeyChainException("KeyChainServer: Certificate encoding failure", ex);
            }
        }

        /**
         * Prefixes the encoded public key with its KeyID and a colon; a 2048-bit RSA key gives
         * "RSA2048:" followed by the key bytes, which sendBytes then prefixes with the total
         * length.
         */
        private byte[] buildPublicKeyData(X509Certificate cer) {

            PublicKey pubk = cer.getPublicKey();
            final String key_id = KeyID.get(pubk) + ":";
            return arrayCombine(key_id.getBytes(), pubk.getEncoded());
        }

        /**
         * Runs the op and sends its result. When the KeyChain failure has an IllegalStateException
         * cause, the op runs once more with the cached alias; any other failure, or no cached
         * alias, is rethrown to execute.
         */
        private void doPrivateKeyOp(PrivateKeyOp op, OutputStream os) throws KeyChainException, InterruptedException,
                IOException {

            try {
                op.exec();
            } catch (KeyChainException e) {
                if (!(e.getCause() instanceof IllegalStateException)) {
                    throw e;
                }

                String alias = choosePrivateKeyAlias(op.getAlias());
                if (alias != null) {
                    op.setAlias(alias);
                    op.exec();
                } else {
                    throw e;
                }
            }
            sendBytes(os, op.getResult());
        }

        /**
         * Returns the alias stored under KC_SHARED_PREF_CALIAS_PREF, or null when the service is
         * gone or the stored value is empty or absent.
         */
        private String choosePrivateKeyAlias(String alias) throws InterruptedException {

            KeyChainServer kcs;
            String cAlias = null;
            try {
                kcs = getKeyChainServer(mKeyChainServerRef);
            } catch (WeakObjectNotFoundException e) {
                return cAlias;
            }

            SharedPreferences keyChainPref = kcs.getSharedPreferences(KC_SHARED_PREF_NAME, Context.MODE_PRIVATE);
            cAlias = keyChainPref.getString(KC_SHARED_PREF_CALIAS_PREF, "");

            if (cAlias.length() > 0) {
                Log.i(TAG, "Alias already cached. Returning");
            } else {
                cAlias = null;
            }

            return cAlias;
        }

        /**
         * Runs on the Looper the handler was created on. An ALIAS message stores the "alias"
         * string from its Bundle and wakes every thread waiting on mSignal; other message codes
         * are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "Got message");

            switch (msg.what) {
                case ALIAS:
                    mAlias = msg.getData().getString("alias");
                    Log.i(TAG, "Got alias " + mAlias);
                    synchronized (mSignal) {
                        mSignal.notifyAll();
                    }
                    break;
            }
        }

        /**
         * Frames a reply as the decimal length, a colon and the bytes, so 3 bytes go out as "3:"
         * plus the data. A null array sends the single byte '!', which has no length prefix.
         */
        void sendBytes(OutputStream os, byte[] data) throws IOException {
            byte[] response;

            if (data == null) {
                // Send a response that pkcs11 cannot read as valid data
                Log.e(TAG, "** Generating invalid response for pkcs11!");
                response = new byte[] { (byte) '!' };
            } else {
                String prefix = String.valueOf(data.length) + ":";
                response = arrayCombine(prefix.getBytes(), data);
            }
            try {
                os.write(response);
            } catch (IOException ex) {
                throw ex;
            }
        }
    }

    /**
     * Produces the KeyID of the alias's private key as bytes, such as "RSA2048", so a client can
     * learn the key type and size without using the key.
     */
    public static class PrivateKeyInfo extends PrivateKeyOp {

        PrivateKeyInfo(Context ct, String alias) {
            super(ct, alias);
        }

        @Override
        void exec() throws KeyChainException, InterruptedException {
            PrivateKey pk = KeyChain.getPrivateKey(getContext(), getAlias());
            if (pk == null) {
                throw new KeyChainException("No private key for " + getAlias());
            }
            setOperationResult(KeyID.get(pk).getBytes());
        }
    }

    /**
     * Signs mData with the alias's RSA private key. NONEwithRSA applies PKCS#1 v1.5 padding to the
     * bytes as given without hashing them, so the client must send the data already in the form it
     * wants signed.
     */
    public static class Signer extends PrivateKeyOp {
        private final byte[] mData;

        Signer(Context ct, String alias, byte[] data) {
            super(ct, alias);
            mData = data;
        }

        @Override
        void exec() throws KeyChainException, InterruptedException {

            String alias = getAlias();
            try {
                PrivateKey pk = KeyChain.getPrivateKey(getContext(), alias);
                if (pk == null) {
                    throw new KeyChainException("No private key for " + alias);
                }
                // Non-RSA keys are turned into NoSuchAlgorithmException and then into
                // KeyChainException below.
                if (!"RSA".equals(pk.getAlgorithm())) {
                    throw new NoSuchAlgorithmException();
                }
                Signature sig;
                sig = Signature.getInstance("NONEwithRSA");
                sig.initSign(pk);
                sig.update(mData);
                setOperationResult(sig.sign());

            } catch (NoSuchAlgorithmException e) {
                throw new KeyChainException(e);
            } catch (InvalidKeyException e) {
                throw new KeyChainException(e);
            } catch (SignatureException e) {
                throw new KeyChainException(e);
            }
        }
    }

    /**
     * Holds the context, the alias and the result of one key operation. doPrivateKeyOp may replace
     * the alias through setAlias before running exec again and reads the result only after exec
     * returns.
     */
    public static abstract class PrivateKeyOp {

        private final Context context;
        private String chainAlias;
        private byte[] operationResult;

        public PrivateKeyOp(Context ct, String alias) {
            context = ct;
            chainAlias = alias;
        }

        private byte[] getResult() {
            return operationResult;
        }

        protected String getAlias() {
            return chainAlias;
        }

        private void setAlias(String alias) {
            chainAlias = alias;
        }

        protected Context getContext() {
            return context;
        }

        protected void setOperationResult(byte[] result) {
            operationResult = result;
        }

        /**
         * Must store its output through setOperationResult or throw; a result left null makes
         * sendBytes reply '!'.
         */
        abstract void exec() throws KeyChainException, InterruptedException;
    }

    /**
     * Parses one request: a code character and ':', the alias line ending in '\n', then per code
     * either nothing (a, k), a length-prefixed payload (s, "3:abc"), a file-name line (f) or a
     * decimal index line (c, p). For example "c:mykey\n0\n" asks for the first certificate of
     * mykey's chain.
     */
    private static class Command {
        /**
         * Upper bound on the payload length accepted by readData.
         */
        public static final int MAX_DATA_SIZE = 0xffffff;
        public static final char SIGN = 's';
        public static final char SIGN_FILE = 'f';
        public static final char CERT = 'c';
        public static final char PUBKEY = 'p';
        public static final char ALIAS = 'a';
        public static final char KEYINFO = 'k';

        /**
         * The fields are reused across commands on one connection; mData and mId keep their
         * previous values when a command does not read them.
         */
        private char mCode;
        private String mAlias;
        private byte[] mData;
        private int mId;

        private enum RCResult {
            Ok,
            Fail,
            NewLine
        }

        /**
         * Returns true once a complete command is parsed and false on end of stream, an unknown
         * code, a missing ':' after the code, an I/O error or a non-numeric number field.
         */
        public Boolean readFrom(InputStream is) {

            try {
                RCResult res;
                // Blank lines before a command are skipped.
                while ((res = readCode(is)) == RCResult.NewLine)
                    ;

                if (res == RCResult.Fail) {
                    Log.e(TAG, "Failed to read code");
                    return false;
                }

                // Every command carries an alias line, including ALIAS, whose alias is then
                // ignored.
                mAlias = readLine(is);

                switch (mCode) {
                    case ALIAS:
                        break;
                    case SIGN:
                        mData = readData(is);
                        break;
                    case SIGN_FILE: {
                        String fileName = readLine(is);
                        // The file name is kept as bytes in mData; String.getBytes uses the
                        // platform default charset.
                        mData = fileName.getBytes();
                        break;
                    }
                    case CERT:
                    case PUBKEY: {
                        String s_id = readLine(is);
                        // A non-numeric index throws NumberFormatException, which readFrom turns
                        // into a failed read.
                        mId = Integer.parseInt(s_id);
                        break;
                    }
                    case KEYINFO:
                        break;
                    default:
                }
                return true;
            } catch (IOException ex) {
                Log.e(TAG, "Fatal IO Error: " + ex.getMessage(), ex);
            } catch (NumberFormatException e) {
                // Malformed numeric field, treat as a failed read
            }
            return false;
        }

        /**
         * End of stream reads as -1, which checkCode rejects, so a closed connection yields Fail
         * rather than an exception.
         */
        private RCResult readCode(InputStream is) throws IOException {

            int v = is.read();
            if (v == '\n') {
                return RCResult.NewLine;
            }

            if (!checkCode(v)) {
                return RCResult.Fail;
            }

            mCode = (char) v;

            if ((is.read()) != ':') {
                return RCResult.Fail;
            }

            return RCResult.Ok;
        }

        /**
         * Collects bytes up to '\n', treating each byte as one char. End of stream before the
         * newline throws an IOException, which makes readFrom return false.
         */
        private String readLine(InputStream is) throws IOException {
            StringBuffer s = new StringBuffer();

            try {

                for (;;) {
                    int v = is.read();
                    if (v == '\n') {
                        break;
                    }
                    if (v == -1) {
                        throw new IOException("EOF");
                    }
                    s.append((char) v);
                }
                String result = s.toString();
                s.delete(0, s.length());

                return result;
            } finally {
                s.delete(0, s.length());
            }
        }

        /**
         * Reads decimal digits up to ':' as the length, then exactly that many bytes. Non-digit
         * length text throws NumberFormatException, which readFrom catches.
         */
        private byte[] readData(InputStream is) throws IOException {

            StringBuffer s = new StringBuffer();

            try {
                for (;;) {
                    int v = is.read();
                    if (v == ':') {
                        break;
                    }
                    if (v == -1) {
                        throw new IOException("EOF");
                    }

                    s.append((char) v);
                }

                int size = Integer.parseInt(s.toString());

                // Accepts lengths from 1 through MAX_DATA_SIZE, so a zero or negative length is
                // rejected before any allocation.
                if ((size <= 0) || (size > MAX_DATA_SIZE)) {
                    throw new IOException("Bad data format");
                }

                byte[] data = new byte[size];
                // The payload may arrive in several pieces
                for (int read = 0, n; read < size; read += n) {
                    if ((n = is.read(data, read, size - read)) == -1) {
                        throw new IOException("Not enough data");
                    }
                }
                return data;
            } finally {
                s.delete(0, s.length());
            }
        }

        private Boolean checkCode(int v) {

            Boolean bRes;
            switch (v) {
                case SIGN:
                case SIGN_FILE:
                case CERT:
                case PUBKEY:
                case ALIAS:
                case KEYINFO:
                    bRes = true;
                    break;
                default:
                    Log.e(TAG, String.format("Wrong command %d", v));
                    bRes = false;
            }

            return bRes;
        }
    }

    /**
     * Builds a short key identifier: "RSA" followed by the modulus bit length for RSA keys,
     * otherwise just the algorithm name such as "EC".
     */
    private static class KeyID {
        private static String get_rsa(RSAKey key) {
            return "RSA" + String.valueOf(key.getModulus().bitLength());
        }

        public static String get(Key k) {
            if ("RSA".equals(k.getAlgorithm())) {
                return get_rsa((RSAKey) k);
            } else {
                return k.getAlgorithm();
            }
        }
    }
};
