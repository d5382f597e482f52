package com.zalvidor.mvpn.confmgr;

import com.zalvidor.mvpn.confmgr.xml.PolicyList;

/**
 * IEventListener interface This interface accessible by any class which
 * want receive events from service
 */
public interface IEventListener
{

	/**
	 * onError function. Called when service detect any error
	 * 
	 * @param id
	 *            - request unique id
	 * @param code
	 *            - error code
	 * @param message
	 *            - error message text
	 */
	public abstract void onError(long id, int code, String message);

	/**
	 * onTimers function
	 * 
	 * @param timerMin
	 *            - minimum update timer, in seconds
	 * @param timerMax
	 *            - maximum update timer, in seconds
	 */

	public abstract void onTimers(long timerMin, long timerMax);

	/**
	 * onPolicyList function.
	 * 
	 * @param id
	 *            - request unique id
	 * @param list
	 *            - list of received policy.
	 */
	public abstract void onPolicyList(long id, PolicyList list);

	/**
	 * onDefaultPolicy function.
	 * 
	 * @param id
	 *            - request unique id
	 * @param policy
	 *            - default policy.
	 */
	public abstract void onDefaultPolicy(long id, String policy);

	/**
	 * onPolicyByName function
	 * 
	 * @param id
	 *            - request unique id
	 * @param policy
	 *            - policy
	 */

	public abstract void onPolicyByName(long id, String policy);

	/**
	 * onDefaultPolicyRev function.
	 * 
	 * @param id
	 *            - request unique id
	 * @param revision
	 *            default policy revision
	 */
	public abstract void onDefaultPolicyRev(long id, String revision);

	/**
	 * onPolicyByNameRev function
	 * 
	 * @param id
	 *            - request unique id
	 * @param revision
	 *            - policy revision
	 */
	public abstract void onPolicyByNameRev(long id, String revision);

	/**
	 * onPolicyListRev function
	 * 
	 * @param id
	 *            - request unique id
	 * @param revision
	 *            - policy list revision
	 */
	public abstract void onPolicyListRev(long id, String revision);

}
