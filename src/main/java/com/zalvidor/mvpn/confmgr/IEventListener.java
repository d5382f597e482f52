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
	 * @param id
	 *            - request unique id
	 * @param timers
	 *            - timers
	 */

	public abstract void onTimers(long id, long timers);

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
	 * @param swipepath
	 *            - default swipepath.
	 */
	public abstract void onDefaultPolicy(long id, String swipepath);

	/**
	 * onPolicyByName function
	 * 
	 * @param id
	 *            - request unique id
	 * @param name
	 *            - policy name
	 */

	public abstract void onPolicyByName(long id, String name);

	/**
	 * onDefaultPolicyRev function.
	 * 
	 * @param id
	 *            - request unique id
	 * @param name
	 *            default policy name
	 */
	public abstract void onDefaultPolicyRev(long id, String name);

	/**
	 * onPolicyByNameRev function
	 * 
	 * @param id
	 *            - request unique id
	 * @param name
	 *            - policy name
	 */
	public abstract void onPolicyByNameRev(long id, String name);

	/**
	 * onPolicyListRev function
	 * 
	 * @param id
	 *            - request unique id
	 * @param names
	 *            - list of policy names
	 */
	public abstract void onPolicyListRev(long id, String names);

}
