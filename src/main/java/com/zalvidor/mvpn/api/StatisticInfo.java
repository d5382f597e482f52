/*
 * Holds encrypted and decrypted packet counts, a failed-authentication count, and the ESP proposal
 * and authentication key as text. The values are set one by one through setters and moved across a
 * Parcel.
 */
package com.zalvidor.mvpn.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class StatisticInfo implements Parcelable {
    /** number of encrypted packets */
	private int mPacketsEncrypted;
	/** number of decrypted packets */
	private int mPacketsDecrypted;
	/** ESP proposal as a string */
	private String mESPProposal;
	/** Number of failed authentication attempts */
	private int mNumAuthAttemptsFailed;
	/** authentication key in human readable format */
	private String mAuthKey;

	/**
	 * All counters start at 0 and both strings at null until they are set or read from a Parcel.
	 */
	public StatisticInfo() {
	}

	private StatisticInfo(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Layout is int, int, string, int, string. readFromParcel reads the same sequence, so
	 * reordering a write here without changing the read there corrupts every value after that
	 * point.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mPacketsEncrypted);
		out.writeInt(mPacketsDecrypted);
		out.writeString(mESPProposal);
		out.writeInt(mNumAuthAttemptsFailed);
		out.writeString(mAuthKey);
	}

	public int describeContents() {
		return 0;
	}

	public void readFromParcel(Parcel in) {
		mPacketsEncrypted = in.readInt();
		mPacketsDecrypted = in.readInt();
		mESPProposal = in.readString();
		mNumAuthAttemptsFailed = in.readInt();
		mAuthKey = in.readString();
	}

	public static final Parcelable.Creator<StatisticInfo> CREATOR = new Parcelable.Creator<StatisticInfo>() {
		@Override
		public StatisticInfo createFromParcel(Parcel in) {
			return new StatisticInfo(in);
		}

		@Override
		public StatisticInfo[] newArray(int size) {
			return new StatisticInfo[size];
		}
	};

	/**
	 * Counts are plain ints with no bounds checks; whatever a setter was given, including a
	 * negative number, is returned unchanged.
	 */
	public int getPacketsEncrypted() {
		return mPacketsEncrypted;
	}

	public int getPacketsDecrypted() {
		return mPacketsDecrypted;
	}

	public String getESPProposal() {
		return mESPProposal;
	}

	public int getNumAuthAttemptsFailed() {
		return mNumAuthAttemptsFailed;
	}

	/**
	 * Returns mAuthKey; unlike the other getters, it has no "get" prefix.
	 */
	public String authKey() {
		return mAuthKey;
	}

	public void setPacketsEncrypted(int mPacketsEncrypted) {
		this.mPacketsEncrypted = mPacketsEncrypted;
	}

	public void setPacketsDecrypted(int mPacketsDecrypted) {
		this.mPacketsDecrypted = mPacketsDecrypted;
	}

	public void setESPProposal(String mESPProposal) {
		this.mESPProposal = mESPProposal;
	}

	public void setNumAuthAttemptsFailed(int mNumAuthAttemptsFailed) {
		this.mNumAuthAttemptsFailed = mNumAuthAttemptsFailed;
	}

	public void setAuthKey(String mAuthKey) {
		this.mAuthKey = mAuthKey;
	}

}
