/*
 * Holds a certificate subject and a numeric id for passing across a Parcel. The id is derived once
 * from raw bytes at construction, and only that integer travels.
 */
package com.zalvidor.mvpn.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Cert implements Parcelable {

    private Integer mId;
    private String mSubject;
    
    
    Cert(byte[] id, String subject) {
        mSubject = subject;
        mId = convertId(id); 
    }

    private Cert(Parcel in) {
        this.mId = in.readInt();
        this.mSubject = in.readString();
    }

    public void writeToParcel(Parcel out, int flags) {
        // Order must match the Parcel constructor: id, then subject.
        out.writeInt(mId);
        out.writeString(mSubject);
    }

    public int describeContents() {
        return 0;
    }
    
    public String getSubjectDN() {
        return mSubject;
    }
    
    /** Builds a little-endian integer from the first four bytes of the id. */
    private Integer convertId(byte[] id) {
        Integer byteId = 0;
        
        // Bytes past the fourth are ignored, and a shorter array uses what it has. For example,
        // {0x01, 0xFF} yields 1 + (255 << 8) = 65281, and an empty array yields 0.
        for (int i=0; i<4 && i<id.length; i++) {
            int bVal = id[i];
            // Java bytes are signed, so 0xFF reads as -1; adding 256 restores 255 before the
            // shift.
            if (bVal <0) {
                bVal += 256;
            }
            byteId += (bVal << (i*8));            
        }
        return byteId;
    }

    public Integer getId() {
        return mId;
    }

    public static final Parcelable.Creator<Cert> CREATOR = new Parcelable.Creator<Cert>() {
        @Override
        public Cert createFromParcel(Parcel in) {
            return new Cert(in);
        }

        @Override
        public Cert[] newArray(int size) {
            return new Cert[size];
        }
    };

}
