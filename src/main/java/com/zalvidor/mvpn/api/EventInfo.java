/*
 * Describes one VPN tunnel event and moves it across a Parcel: tunnel id, state and status codes,
 * the local and remote addresses, and a root certificate. State and status are stored as raw ints.
 * The nested VpnState and VpnStatus enums sit beside them, and a VpnStatus can be recovered by
 * name through toVpnStatus, but nothing in this class converts the stored ints to either enum.
 */
package com.zalvidor.mvpn.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class EventInfo implements Parcelable {
    private int mTunnelId;
    public enum VpnState {
                          /**
                           * the connection has being established successfully and is currently open
                           * 
                           */
                          ESTABLISHED,
                          /**
                           * the connection is currently being established
                           * 
                           */
                          IN_PROGRESS,
                          /**
                           * the connection is currently closed 
                           * 
                           */
                          CLOSED,
                          /**
                           * the connection is currently being closed 
                           * 
                           */
                          CLOSING,
                          /**
                           * unknown VPN state
                           * 
                           */
                          UNKNOWN
                         }

    public enum VpnStatus {
                           /**
                            * success 
                            * 
                            */
                           OK,
                           /**
                            * time out 
                            * 
                            */
                           TIMEOUT,
                           /**
                            * authentication failure 
                            * 
                            */
                           AUTHENTICATION_FAIL,
                           /**
                            * configuration error
                            * 
                            */
                           CONFIG_ERROR,
                           /**
                            * generic error 
                            * 
                            */
                           GENERIC_ERROR,
                           /**
                            * MobIke communiction failure
                            * 
                            */
                           MOBIKE_FAILURE,
                           /**
                            * Active Directory: password expired. Password update necessary
                            */
                           EAP_NEW_PASSWORD_REQUIRED,
                           /**
                            * Async internal error.
                            */
                           INTERRUPTED,
                           /**
                            * unknown VPN status
                            * 
                            */
                           UNKNOWN;
        
        /**
         * Maps a status name to its constant. valueOf is exact and case-sensitive, so "TIMEOUT"
         * gives TIMEOUT, while "Timeout", an unlisted name or null gives UNKNOWN.
         */
        public static VpnStatus toVpnStatus(String stateString) {
            VpnStatus ret;
            // valueOf throws IllegalArgumentException for an unmatched name and
            // NullPointerException for null. Catching Exception folds both into UNKNOWN instead of
            // failing the caller.
            try{
                ret = VpnStatus.valueOf(stateString);
            }catch(Exception e){
                // in case that there is a new state
                //in the library but is not defined in the application
                //just return UNKNOWN
                ret = UNKNOWN;
            }
            return ret;
        }
    
    }
    /**
     * Raw code exactly as passed to the constructor; no mapping to VpnState is done here.
     */
    private int mState;
    /**
     * Filled from the constructor's vpnErrorCode argument and returned by getStatus as an int, not
     * as a VpnStatus.
     */
    private int mStatus;
    private String mLocalAddress;
    private String mRemoteAddress;
    /**
     * The array is stored and returned by reference, not copied, so later changes to the caller's
     * array show through getRootCert.
     */
    private byte[] mRootCert;
    
    /**
     * Leaves every field at 0 or null until readFromParcel fills them.
     */
    public EventInfo() {        
    }
    
    public EventInfo(int tunnelId, int state, int vpnErrorCode, 
            String localAddress, String remoteAddress, 
            byte[] rootCert){
        
        mTunnelId = tunnelId;
        mState = state;
        mStatus = vpnErrorCode;
        mLocalAddress = localAddress;
        mRemoteAddress = remoteAddress;
        mRootCert = rootCert;
        
    }

    private EventInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Order is tunnel id, state, status, local address, remote address, root certificate.
     * readFromParcel must read in exactly this order, or every later field is misaligned.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mTunnelId);
        out.writeInt(mState);
        out.writeInt(mStatus);
        out.writeString(mLocalAddress);
        out.writeString(mRemoteAddress);
        // A null array is written as length -1, and createByteArray turns it back into null, so a
        // missing certificate survives the round trip.
        out.writeByteArray(mRootCert);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Replaces all six fields in place, so it also serves to refill a reused instance.
     */
    public void readFromParcel(Parcel in) {
        mTunnelId = in.readInt();
        mState = in.readInt();
        mStatus = in.readInt();
        mLocalAddress = in.readString();
        mRemoteAddress = in.readString();
        mRootCert = in.createByteArray();
    }
    public static final Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };
    

    public int getTunnelId() {
        return mTunnelId;
    }

    public int getState() {
        return mState;
    }
    public int getStatus() {
        return mStatus;
    }
    public String getLocalAddress() {
        return mLocalAddress;
    }
    public String getRemoteAddress() {
        return mRemoteAddress;
    }
    public byte[] getRootCert() {
        return mRootCert;
    }
}
