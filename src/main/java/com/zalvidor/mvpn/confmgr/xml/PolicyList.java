/*
 * Holds one policy list: its revision string, the raw document text and the Policy entries added
 * to it.
 */
package com.zalvidor.mvpn.confmgr.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Policy list document received from the configuration manager: its revision, the policy
 * descriptors it names and the document itself, kept so it can be stored and parsed again.
 */
public class PolicyList {
	private String policyListRevision;
	private String xmlString;
	/**
	 * Starts empty, and addPolicy appends in call order with duplicates allowed. getPolicyList
	 * hands out this same list, so changes made by a caller show here.
	 */
	private List<Policy> policyList = new ArrayList<Policy>();

	public PolicyList(String policyListRevision, String xmlString) {
		this.policyListRevision = policyListRevision;
		this.xmlString = xmlString;
	}

	public void addPolicy(Policy policy) {
		policyList.add(policy);
	}

	public List<Policy> getPolicyList() {
		return policyList;
	}

	public String getPolicyListRevision() {
		return policyListRevision;
	}

	public String getXmlString() {
		return xmlString;
	}
}
