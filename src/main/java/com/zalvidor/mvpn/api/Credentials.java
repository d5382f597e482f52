/*
 * Bundles an authentication schema with a certificate path, a username and a password. It flattens
 * them to a Parcel in a fixed order so they can be passed between processes.
 */
package com.zalvidor.mvpn.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Credentials implements Parcelable{

    /**
     * These are the values expected in mAuthSchema, but setAuthSchema accepts any int without
     * checking it against them.
     */
    public static final int AUTH_SCHEMA_CERTIFICATE = 0;
    public static final int AUTH_SCHEMA_LOGIN = 1;
    
    private int mAuthSchema;
    private String mCertificatePath;
    private String mUsername;
    private String mPassword;

    
    /**
     * Leaves the three strings null and the schema 0, which equals AUTH_SCHEMA_CERTIFICATE.
     */
    public Credentials() {
    }

    public Credentials(int auth_schema, String certificate_path, String username, String password) {
        setAuthSchema(auth_schema);
        setCertificatePath(certificate_path);
        setUsername(username);
        setPassword(password);
    }

    private Credentials(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Writes schema, certificate path, username and password. readFromParcel reads the same four
     * in the same order, so a field added here must be added there at the same position.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mAuthSchema);
        out.writeString(mCertificatePath);
        out.writeString(mUsername);
        out.writeString(mPassword);
    }

    public int describeContents() {
        return 0;
    }


    
    public static final Parcelable.Creator<Credentials> CREATOR = new Parcelable.Creator<Credentials>() {
        @Override
        public Credentials createFromParcel(Parcel in) {
            return new Credentials(in);
        }

        @Override
        public Credentials[] newArray(int size) {
            return new Credentials[size];
        }
    };

    /**
     * Overwrites every field of this instance, so it can refill an existing object as well as back
     * the private constructor.
     */
    public void readFromParcel(Parcel in) {
        mAuthSchema = in.readInt();
        mCertificatePath = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
    }
    
    public String getCertificatePath() {
        return mCertificatePath;
    }

    public void setCertificatePath(String certificate_path) {
        mCertificatePath = certificate_path;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }
    
    public int getAuthSchema() {
        return mAuthSchema;
    }

    public void setAuthSchema(int auth_schema) {
        mAuthSchema = auth_schema;
    }
}
