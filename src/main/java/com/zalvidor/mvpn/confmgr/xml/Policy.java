/*
 * Holds one VPN policy in one of two forms: raw policy XML, read lazily for retry and expiry
 * settings, or a descriptor of name, revision, description and default flag as built by
 * getPolicyList. Each numeric getter runs an XPath query over the stored XML on every call and
 * falls back to a DEFAULT_ constant when the value is absent or not a base-10 integer.
 */
package com.zalvidor.mvpn.confmgr.xml;

import android.util.Log;

public class Policy {
	private static final String TAG = "MVPN_CM_POLICY";
	/**
	 * Fallbacks returned by the matching getter when its element is missing, empty or not an
	 * integer.
	 */
	public static final int DEFAULT_RETRY_LIMIT = 5;
	public static final int DEFAULT_RETRY_TIMER = 1;
	public static final int DEFAULT_RETRY_TIMER_MAX = 10;
	public static final int DEFAULT_EXPIRE_TIMER = 30;

	/**
	 * Set only by the one-argument constructor. The descriptor constructor and the no-argument
	 * constructor leave it null.
	 */
	private String xml;
	private String policyName = null,
			       policyRevision = null,
			       description = null;
	private boolean isDefault = false;

	public Policy() {
	}
	
	public Policy(String xml) {
		this.xml = xml;
	}

	public Policy(String name, String revision, String description, boolean isDefault) {
		this.policyName = name;
		this.policyRevision = revision;
		this.description = description;
		this.isDefault = isDefault;
	}

	/**
	 * Example: <retryLimit>8</retryLimit> gives 8. A missing element gives "", which skips parsing
	 * and returns 5. "abc" or " 8" with spaces makes parseInt throw, so the error is logged and 5
	 * is kept.
	 */
	public int retryLimit() {
		String res = MvpnXmlUtils.xpathQuery("/policy/paramsVpn/retryLimit", xml);
		int ret = DEFAULT_RETRY_LIMIT;
		
		if((res != null) && (!res.isEmpty()))
		{
			try {
				ret = Integer.parseInt(res, 10);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Number format exception. Arg = '" + res + "'");
			}
		}
		
		return ret;
	}

	public int retryTimer() {
		// Same lookup and fallback as retryLimit, with a default of 1.
		String res = MvpnXmlUtils.xpathQuery("/policy/paramsVpn/retryTimer", xml);
		int ret = DEFAULT_RETRY_TIMER;
		
		if((res != null) && (!res.isEmpty()))
		{
			try {
				ret = Integer.parseInt(res, 10);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Number format exception. Arg = '" + res + "'");
			}
		}
		
		return ret;
	}

	public int retryTimerMax() {
		// Same lookup and fallback as retryLimit, with a default of 10.
		String res = MvpnXmlUtils.xpathQuery("/policy/paramsVpn/retryTimerMax", xml);
		int ret = DEFAULT_RETRY_TIMER_MAX;
		
		if((res != null) && (!res.isEmpty()))
		{
			try {
				ret = Integer.parseInt(res, 10);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Number format exception. Arg = '" + res + "'");
			}
		}
		
		return ret;
	}

	public int expireTimer() {
		// Same lookup and fallback as retryLimit, with a default of 30.
		String res = MvpnXmlUtils.xpathQuery("/policy/paramsVpn/expireTimer", xml);
		int ret = DEFAULT_EXPIRE_TIMER;
		
		if((res != null) && (!res.isEmpty()))
		{
			try {
				ret = Integer.parseInt(res, 10);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Number format exception. Arg = '" + res + "'");
			}
		}
		
		return ret;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getPolicyRevision() {
		return policyRevision;
	}

	public void setPolicyRevision(String policyRevision) {
		this.policyRevision = policyRevision;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * Uses only the descriptor fields and ignores xml, so a Policy built from XML prints null
	 * names and false.
	 */
	@Override
	public String toString() {
		return "Name: " + policyName +"\n" +
			   "Policy revision: " + policyRevision +"\n" +
			   "Description: " + description + "\n" +
			   "IsDeafult: " + isDefault;
	}
}
