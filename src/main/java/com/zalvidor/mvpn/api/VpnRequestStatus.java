/*
 * Pairs a request result code with an integer id and carries both across a Parcel, where the enum
 * travels as its ordinal.
 */
package com.zalvidor.mvpn.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class VpnRequestStatus implements Parcelable{
    
    public enum Status{
        /**
         * Unknown status
         */
        VPN_UNKNOWN,
        /**
         * success.
         */ 
        VPN_OK,
        /**
         * The current configuration write/read operation failed.
         */
        VPN_E_CONFIG,
        /**
         * The operation failed due user operation wrong order.
         */
        VPN_E_USER,
        /**
         * An unauthorized access attempt was registered.
         */
        VPN_E_ACCESS,
        /**
         * VPN library is not initialized.
         */
        VPN_E_INIT,
        /**
         * Wrong configuration parameter.
         */
        VPN_E_WRONGPARAM,
        /**
         * A fatal error occurred.
         */
        VPN_E_FATAL,
        /**
         * We got NULL pointer
         */
        VPN_E_NOMEM,
        
        
    }
    
    /**
     * Must not be null when writing, because writeToParcel calls ordinal() on it.
     */
    private Status mStatus;
    private int mId;
    
    public VpnRequestStatus(Status s, int id){
        mStatus = s;
        mId = id;        
    }
    
    private VpnRequestStatus(Parcel in) {
        readFromParcel(in);
    }

    public void writeToParcel(Parcel out, int flags) {
        // Sends the position in Status, not the name: VPN_E_CONFIG is ordinal 2 and is written as
        // 2. Inserting or reordering constants therefore changes the meaning of values for any
        // side still using the old order.
        out.writeInt(mStatus.ordinal());
        out.writeInt(mId);
    }

    public int describeContents() {
        return 0;
    }


    
    public static final Parcelable.Creator<VpnRequestStatus> CREATOR = new Parcelable.Creator<VpnRequestStatus>() {
        @Override
        public VpnRequestStatus createFromParcel(Parcel in) {
            return new VpnRequestStatus(in);
        }

        @Override
        public VpnRequestStatus[] newArray(int size) {
            return new VpnRequestStatus[size];
        }
    };

    public void readFromParcel(Parcel in) {
        final int status = in.readInt();
        // Indexes values() directly, so 2 maps back to VPN_E_CONFIG, and a number outside 0 to 8
        // throws ArrayIndexOutOfBoundsException.
        mStatus = Status.values()[status];
        mId = in.readInt();
    }

    public Status getStatus() {
        return mStatus;
    }

    public int getId() {
        return mId;
    }

    /**
     * Only VPN_OK counts as success; VPN_UNKNOWN is reported as a failure.
     */
    public boolean isSuccessful() {
        return (mStatus == Status.VPN_OK);
    }

}
