/*
 * Client for a configuration server reached over HTTPS at a primary host and, as fallback, a
 * secondary host. requestOp checks the tunnel flag and the parameters, builds a URL for each host,
 * starts one HttpsBackground task per request and returns a request id at once. The task posts to
 * the server, retrying with back-off and then switching hosts, and onPostExecute passes the filled
 * HttpsRequestParams to a process method, which calls the IEventListener with the same id. The
 * instance holds shared state used by every task: the host pair (persisted in SharedPreferences),
 * retry settings, root certificate, established flag, task list and last timer hints. setRootCert,
 * and setEstablished(true) unless the check is disabled, must come before requestOp or requests
 * fail.
 */
package com.zalvidor.mvpn.confmgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvidor.mvpn.confmgr.xml.MvpnXmlUtils;
import com.zalvidor.mvpn.confmgr.xml.Policy;
import com.zalvidor.mvpn.confmgr.xml.PolicyList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Meant to be driven from the main thread: AsyncTask.execute must be called there, and
 * onPostExecute, which edits the task list and calls the listener, runs there too.
 */
public class ConfMgrRestApi
{
   /**
    * Negative codes are returned by requestOp in place of a request id; ids start at 1, so callers
    * can tell the two apart. requestOp also returns -1 when the tunnel check refuses a request.
    * ERR_XML_ERROR is never returned; it reaches the listener through onError.
    */
   private static final int ERR_CLIENTID_UNDEF = -4;
   private static final int ERR_GENERIC = -5;
   private static final int ERR_XML_ERROR = -32;
   private static final String PROTO = "https";
   private static final int cmPort = 8443;
   private static final int restVersion = 1;
   private static final String TAG = "MVPN_CM";
   private static final String PRIMARY_SERVER_IP_STRING = "primary_server_ip";
   private static final String SECONDARY_SERVER_IP_STRING = "secondary_server_ip";

   /**
    * Empty defaults mean no server is known until stored preferences or setServerIp supply one.
    */
   private static final String PRIMARY_SERVER_IP_DEFAULT = "";
   private static final String SECONDARY_SERVER_IP_DEFAULT = "";

   // IEventListener callback interface.
   private IEventListener cbListener;
   /**
    * Static, so ids are unique across every instance in the process; it changes only through
    * generateReqId.
    */
   private static long currentId = 0;
   // Max number of retries for HTTPS request.
   private int retryLimit = Policy.DEFAULT_RETRY_LIMIT;
   /**
    * The retry settings are read by running tasks on every pass of their loop, so the setters also
    * affect requests already in flight.
    */
   private int retryTimer = Policy.DEFAULT_RETRY_TIMER; // in second
   private int retryTimerMax = Policy.DEFAULT_RETRY_TIMER_MAX; // in second
   private int expireTimer = Policy.DEFAULT_EXPIRE_TIMER; // in second
   private static final int MAX_RETRIES_COUNT = 3;

   // Array of primary and secondary server IPs.
   private String cmHost[] = {PRIMARY_SERVER_IP_DEFAULT, SECONDARY_SERVER_IP_DEFAULT};

   // Array of HTTPS requests threads in progress.
   private ArrayList<HttpsBackground> threads = new ArrayList<HttpsBackground>();
   // Flag that describes current connection status.
   private boolean mEstablished = false;
   // Flag indicating whether we should refuse to handle requests when tunnel is not up
   private boolean mEnableEstablishedCheck = true;

   // Trusted root certificate
   private byte[] mRootCert = null;

   /**
    * Kept from the two-argument constructor for savePreferences when a server IP changes.
    */
   private Context ctx;
   
   // Last good received minimum timer value.
   private int lastTimerMin = 0;
   // Last good received maximum timer value.
   private int lastTimerMax = 0;

   /**
    * Each value selects a URL path under /rest/1, the process method that handles the answer and
    * the listener callback it reaches.
    */
   public enum OpCode
   {
      GET_DEFAULT_POLICY,
      GET_DEFAULT_POLICY_REV,
      GET_POLICY_BY_NAME,
      GET_POLICY_BY_NAME_REV,
      GET_POLICY_LIST,
      GET_POLICY_LIST_REV;
   }

   /**
    * No listener and no context: preferences are not loaded, the hosts keep their empty defaults
    * and the XML helper gets no asset manager.
    */
   public ConfMgrRestApi()
   {
      cbListener = null;
   }

   /**
    * Assets are handed to MvpnXmlUtils before any parsing can happen; the stored hosts then
    * replace the defaults.
    */
   public ConfMgrRestApi(IEventListener listener, Context context)
   {
      cbListener = listener;
      MvpnXmlUtils.setupAssetManager(context.getAssets());
      ctx = context;
      loadPreferences (context);
   }

   /**
    * Static pass-through to the XML helper; it needs no instance or server.
    */
   public static String generateConfigFromXml(String xml)
   {
       return MvpnXmlUtils.generateConfig(xml);       
   }

   // Load preferences from flash if they exist
   private void loadPreferences(Context context) {
       if (context == null) {
           Log.e(TAG, "Context is null!");
           return;
       }

       // Reads the two keys that savePreferences writes; a missing key yields the empty default.
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);

       cmHost[0] = settings.getString (PRIMARY_SERVER_IP_STRING, PRIMARY_SERVER_IP_DEFAULT);
       cmHost[1] = settings.getString (SECONDARY_SERVER_IP_STRING, SECONDARY_SERVER_IP_DEFAULT);

       Log.i (TAG, "Preferences loaded. PRIMARY: " + cmHost[0] + ", SECONDARY: " + cmHost[1]);

   }

   // Save preferences to flash 
   private void savePreferences (Context context) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
       SharedPreferences.Editor editor = settings.edit();

       // Both hosts are written every time, so changing one also rewrites the other entry with its
       // current value.
       editor.putString (PRIMARY_SERVER_IP_STRING, cmHost[0]);
       editor.putString (SECONDARY_SERVER_IP_STRING, cmHost[1]);

       // Commit the edits.
       editor.commit();

       Log.i (TAG, "Preferences saved. PRIMARY: " + cmHost[0] + ", SECONDARY: " + cmHost[1]);
   }

   /**
    * Passing false lets requestOp start requests even while setEstablished has not been called
    * with true.
    */
   public void setEnableEstablishedCheck(boolean fEnableEstablishedCheck)
   {
       mEnableEstablishedCheck = fEnableEstablishedCheck;
   }

   public void setRetryLimit(int retryLimit)
   {
      this.retryLimit = retryLimit;
   }

   public void setRetryTimer(int retryTimer)
   {
      this.retryTimer = retryTimer;
   }

   public void setRetryTimerMax(int retryTimerMax)
   {
      this.retryTimerMax = retryTimerMax;
   }

   public void setExpireTimer(int expireTimer)
   {
      this.expireTimer = expireTimer;
   }

   /**
    * primary true writes index 0, false index 1. A null ip leaves the hosts and storage unchanged.
    * URLs are built when a request starts, so only later requests use the new host.
    */
   public void setServerIp(boolean primary, String ip)
   {
      Log.i (TAG, "setServerIp called");
      if (ip == null) {
         Log.e (TAG, "IP is null");
         return;
      }
      cmHost[primary ? 0 : 1] = ip;
      Log.i (TAG, "New server ip set. Primary: " + primary + ". IP: " + ip);

      // Save new value to flash
      savePreferences (ctx);
   }

   public String getServerIp(boolean primary)
   {
      return cmHost[primary ? 0 : 1];
   }

   /**
    * The gate that requestOp checks, and only while mEnableEstablishedCheck is true.
    */
   public void setEstablished(Boolean established)
   {
      mEstablished = established;
   }

   /**
    * Each background task parses these bytes as an X.509 certificate when it starts. While they
    * are null, every request ends with code -1 and no network traffic.
    */
   public void setRootCert(byte[] rootCert)
   {
      mRootCert = rootCert;
   }

   /**
    * Returns at once, either with a positive id that the later listener callback repeats, or with
    * a negative code and no task started. Example: with the tunnel down and the check enabled, the
    * result is -1.
    */
   public long requestOp(OpCode opCode, Map<String, Object> param)
   {
      if (!mEstablished && mEnableEstablishedCheck) {
         Log.d(TAG, "Request operation when tunnel is not established.");
         return -1;
      }

      long result = 0;
      switch (opCode) {
      case GET_DEFAULT_POLICY:
         result = requestDefaultPolicy(param);
         break;
      case GET_DEFAULT_POLICY_REV:
         result = requestDefaultPolicyRev(param);
         break;
      case GET_POLICY_BY_NAME:
         result = requestPolicyByName(param);
         break;
      case GET_POLICY_BY_NAME_REV:
         result = requestPolicyRevByName(param);
         break;
      case GET_POLICY_LIST:
         result = requestPolicyList(param);
         break;
      case GET_POLICY_LIST_REV:
         result = requestPolicyListRev(param);
         break;
      default:
         result = requestDefaultPolicy(param);
      }
      return result;
   }

   /**
    * cancel(true) interrupts a task sleeping between retries. The task sees isCancelled on its
    * next pass and returns, and AsyncTask calls onCancelled instead of onPostExecute, so no
    * listener callback follows. Clearing the list drops every reference, including tasks that had
    * already finished.
    */
   public void stopAllBackgroundThreads()
   {
      for (HttpsBackground thread : threads) {
         if (thread != null) {
            thread.cancel(true);
         }
      }
      threads.clear();
   }

   /**
    * Stays 0 until a successful response carries both timer headers with nonzero values.
    */
   public int getTimerMin()
   {
      return lastTimerMin;
   }

   public int getTimerMax()
   {
      return lastTimerMax;
   }

   /**
    * One object per request. The calling thread fills in the URLs, id and op; the background task
    * adds the status, body, error text and timer hints; onPostExecute hands it to the process
    * methods.
    */
   private class HttpsRequestParams
   {
      private long reqId;
      /**
       * Held as long but narrowed to int when copied into lastTimerMin and lastTimerMax.
       */
      private long timerMin;
      private long timerMax;
      private String error;
      /**
       * Set to -1 when the task starts, then to the HTTP status of each response received; the
       * value still held when the loop ends decides between success and onError.
       */
      private Integer errorCode;
      private OpCode op;
      private String xml;
      private String primaryUrl;
      private Integer retriesCount;
      /**
       * Selects which of the two URLs the next attempt uses. Each task starts with true.
       */
      private boolean primaryServer;
      private String secondaryUrl;

      public HttpsRequestParams()
      {
      }

      public String getPrimaryUrl()
      {
         return primaryUrl;
      }

      public OpCode getOp()
      {
         return op;
      }

      public String getXml()
      {
         return xml;
      }

      public String getError()
      {
         return error;
      }

      public Integer getErrorCode()
      {
         return errorCode;
      }

      public void setPrimaryUrl(String primaryUrl)
      {
         this.primaryUrl = primaryUrl;
      }

      public void setOpCode(OpCode op)
      {
         this.op = op;
      }

      public void setXml(String xml)
      {
         this.xml = xml;
      }

      public void setError(String error)
      {
         this.error = error;
      }

      public void setErrorCode(Integer errorCode)
      {
         this.errorCode = errorCode;
      }

      public long getReqId()
      {
         return reqId;
      }

      public void setReqId(long reqId)
      {
         this.reqId = reqId;
      }

      public Integer getRetriesCount()
      {
         return retriesCount;
      }

      public long getTimerMin()
      {
         return timerMin;
      }

      public long getTimerMax()
      {
         return timerMax;
      }

      public void setRetriesCount(Integer retriesCount)
      {
         this.retriesCount = retriesCount;
      }

      public boolean isPrimaryServer()
      {
         return primaryServer;
      }

      public void setPrimaryServer(boolean primaryServer)
      {
         this.primaryServer = primaryServer;
      }

      public String getSecondaryUrl()
      {
         return secondaryUrl;
      }

      public void setSecondaryUrl(String secondaryUrl)
      {
         this.secondaryUrl = secondaryUrl;
      }

      public void setTimerMin(long timerMin)
      {
         this.timerMin = timerMin;
      }

      public void setTimerMax(long timerMax)
      {
         this.timerMax = timerMax;
      }

   }

   private String generateUrl(boolean primary, List<String> path, String clientId)
   {
      String url = "/rest/" + restVersion;
      if (path.size() > 0) {
         StringBuffer sb = new StringBuffer(url);
         for (String patheElement : path) {
            sb.append('/').append(patheElement);
         }
         url = sb.toString();
         sb.delete(0, sb.length());
      }
      URI uri = null;
      String generatedUrl = null;
      try {
         // The multi-argument URI constructor quotes characters that are illegal in a path or
         // query, so a space in a policy name becomes %20. On a syntax error the method logs it
         // and returns null.
         uri = new URI(PROTO, null, primary ? cmHost[0] : cmHost[1], cmPort, url, clientId != null ? "clientId=" + clientId : null,
               null);
         generatedUrl = uri.toString();
      } catch (URISyntaxException e) {
         Log.e(TAG, "URI syntax exception");
      }
      Log.i(TAG, "Url generated: " + generatedUrl);
      return generatedUrl;
   }

   /**
    * Pre-increment makes 1 the first id, which keeps ids apart from the negative error codes.
    */
   private synchronized long generateReqId()
   {
      return ++currentId;
   }

   /**
    * Checks only that the key is present. A null value passes and yields a URL without a query;
    * callers cast the value to String.
    */
   private boolean checkForClientId(Map<String, Object> param)
   {
      if (param != null && param.containsKey("clientId"))
         return true;
      Log.e(TAG, "Client Id not defined");
      return false;
   }

   /**
    * Both URLs are fixed here from the current hosts, so a later setServerIp does not change a
    * request in progress. Path: /rest/1/policy/default.
    */
   private long requestDefaultPolicy(Map<String, Object> param)
   {
      Log.i(TAG, "requestDefaultPolicy called");
      if (!checkForClientId(param))
         return ERR_CLIENTID_UNDEF;
      final long reqId = generateReqId();
      ArrayList<String> path = new ArrayList<String>();
      path.add("policy");
      path.add("default");
      final String primaryUrl = generateUrl(true, path, (String) param.get("clientId"));
      final String secondaryUrl = generateUrl(false, path, (String) param.get("clientId"));
      HttpsRequestParams reqParams = new HttpsRequestParams();
      reqParams.setPrimaryUrl(primaryUrl);
      reqParams.setSecondaryUrl(secondaryUrl);
      reqParams.setReqId(reqId);
      reqParams.setOpCode(OpCode.GET_DEFAULT_POLICY);
      makeHttpsRequest(reqParams);
      return reqId;
   }

   /**
    * Same flow as requestDefaultPolicy with path /rest/1/policy/default/rev; the answer is reduced
    * to a revision string before delivery.
    */
   private long requestDefaultPolicyRev(Map<String, Object> param)
   {
      Log.i(TAG, "requestDefaultPolicyRev called");
      if (!checkForClientId(param))
         return ERR_CLIENTID_UNDEF;
      final long reqId = generateReqId();
      ArrayList<String> path = new ArrayList<String>();
      path.add("policy");
      path.add("default");
      path.add("rev");
      final String primaryUrl = generateUrl(true, path, (String) param.get("clientId"));
      final String secondaryUrl = generateUrl(false, path, (String) param.get("clientId"));
      HttpsRequestParams reqParams = new HttpsRequestParams();
      reqParams.setPrimaryUrl(primaryUrl);
      reqParams.setSecondaryUrl(secondaryUrl);
      reqParams.setReqId(reqId);
      reqParams.setOpCode(OpCode.GET_DEFAULT_POLICY_REV);
      makeHttpsRequest(reqParams);
      return reqId;
   }

   /**
    * Path /rest/1/policy; the answer is parsed into a PolicyList before delivery.
    */
   private long requestPolicyList(Map<String, Object> param)
   {
      Log.i(TAG, "requestPolicyList called");
      if (!checkForClientId(param))
         return ERR_CLIENTID_UNDEF;
      final long reqId = generateReqId();
      ArrayList<String> path = new ArrayList<String>();
      path.add("policy");
      final String primaryUrl = generateUrl(true, path, (String) param.get("clientId"));
      final String secondaryUrl = generateUrl(false, path, (String) param.get("clientId"));
      HttpsRequestParams reqParams = new HttpsRequestParams();
      reqParams.setPrimaryUrl(primaryUrl);
      reqParams.setSecondaryUrl(secondaryUrl);
      reqParams.setReqId(reqId);
      reqParams.setOpCode(OpCode.GET_POLICY_LIST);
      makeHttpsRequest(reqParams);
      return reqId;
   }

   /**
    * Path /rest/1/policy/rev; the listener receives the revision string taken from the answer.
    */
   private long requestPolicyListRev(Map<String, Object> param)
   {
      Log.i(TAG, "requestPolicyListRev called");
      if (!checkForClientId(param))
         return ERR_CLIENTID_UNDEF;
      final long reqId = generateReqId();
      ArrayList<String> path = new ArrayList<String>();
      path.add("policy");
      path.add("rev");
      final String primaryUrl = generateUrl(true, path, (String) param.get("clientId"));
      final String secondaryUrl = generateUrl(false, path, (String) param.get("clientId"));
      HttpsRequestParams reqParams = new HttpsRequestParams();
      reqParams.setPrimaryUrl(primaryUrl);
      reqParams.setSecondaryUrl(secondaryUrl);
      reqParams.setReqId(reqId);
      reqParams.setOpCode(OpCode.GET_POLICY_LIST_REV);
      makeHttpsRequest(reqParams);
      return reqId;
   }

   /**
    * The name must be present and exactly a String. Example: name p1 gives /rest/1/policy/p1. A
    * missing or non-String name returns ERR_GENERIC before any id is used.
    */
   private long requestPolicyByName(Map<String, Object> param)
   {
      Log.i(TAG, "requestPolicyByName called");
      if (!checkForClientId(param))
         return ERR_CLIENTID_UNDEF;
      if (param.containsKey("name")) {
         Object name = param.get("name");
         if (name == null || !name.getClass().equals(String.class)) {
            Log.i(TAG, "param name should be defined as String");
            return ERR_GENERIC;
         }
         final long reqId = generateReqId();
         ArrayList<String> path = new ArrayList<String>();
         path.add("policy");
         path.add((String) name);
         final String primaryUrl = generateUrl(true, path, (String) param.get("clientId"));
         final String secondaryUrl = generateUrl(false, path, (String) param.get("clientId"));
         HttpsRequestParams reqParams = new HttpsRequestParams();
         reqParams.setPrimaryUrl(primaryUrl);
         reqParams.setSecondaryUrl(secondaryUrl);
         reqParams.setReqId(reqId);
         reqParams.setOpCode(OpCode.GET_POLICY_BY_NAME);
         makeHttpsRequest(reqParams);
         return reqId;
      } else {
         Log.i(TAG, "param should contain at least policy name");
      }
      return ERR_GENERIC;
   }

   /**
    * Same checks as requestPolicyByName. Example: name p1 gives /rest/1/policy/p1/rev, and only
    * the revision extracted from the answer is delivered.
    */
   private long requestPolicyRevByName(Map<String, Object> param)
   {
      Log.i(TAG, "requestPolicyRevByName called");
      if (!checkForClientId(param))
         return ERR_CLIENTID_UNDEF;
      if (param.containsKey("name")) {
         Object name = param.get("name");
         if (name == null || !name.getClass().equals(String.class)) {
            Log.i(TAG, "param name should be defined as String");
            return ERR_GENERIC;
         }
         final long reqId = generateReqId();
         ArrayList<String> path = new ArrayList<String>();
         path.add("policy");
         path.add((String) name);
         path.add("rev");
         final String primaryUrl = generateUrl(true, path, (String) param.get("clientId"));
         final String secondaryUrl = generateUrl(false, path, (String) param.get("clientId"));
         HttpsRequestParams reqParams = new HttpsRequestParams();
         reqParams.setPrimaryUrl(primaryUrl);
         reqParams.setSecondaryUrl(secondaryUrl);
         reqParams.setReqId(reqId);
         reqParams.setOpCode(OpCode.GET_POLICY_BY_NAME_REV);
         makeHttpsRequest(reqParams);
         return reqId;
      } else {
         Log.i(TAG, "param should contain at least policy name");
      }
      return ERR_GENERIC;
   }

   /**
    * The task goes into threads so stopAllBackgroundThreads can reach it; onPostExecute removes it
    * again when it finishes.
    */
   private void makeHttpsRequest(HttpsRequestParams params)
   {
      HttpsBackground thread = new HttpsBackground(this);
      thread.execute(params);
      threads.add(thread);
   }

   // Any response code other than 200 is treated as an error.
   private boolean hasErrors(HttpsRequestParams params)
   {
      // errorCode is unboxed for the comparison. Example: -1 (no response received) and 404
      // (retries stopped) both count as errors.
      return params.getErrorCode() != HttpsURLConnection.HTTP_OK;
   }

   /**
    * The listener gets the HTTP status, or -1 when none arrived, and the error-stream text, which
    * is null when the server sent none.
    */
   private void notifyError(HttpsRequestParams params)
   {
      Log.e(TAG, "notifyError: Request " + params.getReqId() + " has failed");
      if (cbListener != null) {
         cbListener.onError(params.getReqId(), params.getErrorCode(), params.getError());
      }
   }

   /**
    * Reuses onError with the fixed code -32, so a listener can tell a parse failure from an HTTP
    * status.
    */
   private void notifyXmlError(long reqId, String error)
   {
      Log.e(TAG, "notifyXmlError called: " + error);
      if (cbListener != null) {
         cbListener.onError(reqId, ERR_XML_ERROR, error);
      }
   }

   /**
    * Runs before the op-specific handler for every finished request, so the listener gets onTimers
    * before the policy callback. Example: headers 30 and 60 give onTimers(30, 60); a later success
    * without the headers repeats onTimers(30, 60).
    */
   private void processTimersValues(HttpsRequestParams params)
   {
      Log.i(TAG, "processTimersValues called");
      if (params == null) {
         Log.e(TAG, "processTimersValues has null params");
         return;
      }
      // The request's own handler reports its error
      if (hasErrors(params)) {
         return;
      }
      // An answer without the schedule hints keeps the last good ones
      if (params.getTimerMin() != 0 && params.getTimerMax() != 0) {
         lastTimerMin = (int) params.getTimerMin();
         lastTimerMax = (int) params.getTimerMax();
      }
      if (cbListener == null)
         return;
      Log.i(TAG, "Callback notified: onTimersValues id: " + params.getReqId());
      cbListener.onTimers(lastTimerMin, lastTimerMax);
   }

   /**
    * The XML is passed on unparsed. GET_DEFAULT_POLICY reaches onDefaultPolicy; every other op
    * routed here reaches onPolicyByName. With no listener, errors are only logged.
    */
   private void processPolicy(HttpsRequestParams params)
   {
      Log.i(TAG, "processPolicy called");
      if (params == null) {
         Log.e(TAG, "processDefaultPolicy has null params");
         return;
      }
      if (hasErrors(params)) {
         notifyError(params);
         return;
      }
      if (cbListener == null)
         return;
      if (params.getOp() == OpCode.GET_DEFAULT_POLICY) {
         Log.i(TAG, "Callback notified: onDefaultPolicy id: " + params.getReqId());
         cbListener.onDefaultPolicy(params.getReqId(), params.getXml());
      }
      else {
         Log.i(TAG, "Callback notified: onPolicyByName id: " + params.getReqId());
         cbListener.onPolicyByName(params.getReqId(), params.getXml());
      }
   }

   private void processPolicyRev(HttpsRequestParams params)
   {
      Log.i(TAG, "processPolicyRev called");
      if (params == null) {
         Log.e(TAG, "processPolicyRev has null params");
         return;
      }
      if (hasErrors(params)) {
         notifyError(params);
         return;
      }
      if (cbListener == null)
         return;
      // A null revision means the helper could not read it from the body; the listener then gets
      // onError with -32 instead of a revision.
      String rev = MvpnXmlUtils.getPolicyRevision(params.getXml());
      if (rev == null) {
         notifyXmlError(params.getReqId(), "Error in parsing default policy revision");
         return;
      }
      if (params.getOp() == OpCode.GET_DEFAULT_POLICY_REV) {
         Log.i(TAG, "Callback notified: onDefaultPolicyRev id: " + params.getReqId());
         cbListener.onDefaultPolicyRev(params.getReqId(), rev);
      } else {
         Log.i(TAG, "Callback notified: onPolicyByNameRev id: " + params.getReqId());
         cbListener.onPolicyByNameRev(params.getReqId(), rev);
      }
   }

   private void processPolicyList(HttpsRequestParams params)
   {
      Log.i(TAG, "processPolicyList called");
      if (params == null) {
         Log.e(TAG, "processPolicyList has null params");
         return;
      }
      if (hasErrors(params)) {
         notifyError(params);
         return;
      }
      if (cbListener == null)
         return;
      // obtain parsed list
      PolicyList list = MvpnXmlUtils.getPolicyList(params.xml);
      if (list == null) {
         notifyXmlError(params.getReqId(), "Error in parsing policy list");
         return;
      } else {        
          Log.i(TAG, "Callback notified: onPolicyList id: " + params.getReqId());
          cbListener.onPolicyList(params.getReqId(), list);
      }
   }

   private void processPolicyListRev(HttpsRequestParams params)
   {
      Log.i(TAG, "processPolicyListRev called");
      if (params == null) {
         Log.e(TAG, "processPolicyListRev has null params");
         return;
      }
      if (hasErrors(params)) {
         notifyError(params);
         return;
      }
      if (cbListener == null)
         return;
      // The revision string is delivered as returned by the helper; null is treated as a parse
      // failure.
      String list = MvpnXmlUtils.getPolicyListRevision(params.getXml());
      if (list == null) {
         notifyXmlError(params.getReqId(), "Error in parsing policy list revision");
         return;
      } else {        
          Log.i(TAG, "Callback notified: onPolicyListRev id: " + params.getReqId());
          cbListener.onPolicyListRev(params.getReqId(), list);
      }
   }

   /**
    * Doubles with each failed attempt: 2^retryCount times retryTimer, in milliseconds. Example:
    * with retryTimer 2, counts 0, 1 and 2 give 2000, 4000 and 8000; the caller then caps the value
    * at retryTimerMax.
    */
   private int getSleepMillis(int retryCount)
   {
      return (1 << retryCount) * retryTimer * 1000;
   }

   /**
    * One task per request: doInBackground runs the network loop off the main thread, and
    * onPostExecute routes the result on the main thread.
    */
   private class HttpsBackground extends AsyncTask<HttpsRequestParams, Void, HttpsRequestParams>
   {
      private ConfMgrRestApi cm;

      /**
       * time is the back-off in milliseconds charged to the current server, and retryCount the
       * failed attempts on it; both reset when the task switches to the secondary.
       */
      private int time = 0;
      private int retryCount = 0;

      private HttpsBackground(ConfMgrRestApi cm)
      {
         this.cm = cm;
      }

      @Override
      protected HttpsRequestParams doInBackground(HttpsRequestParams... req)
      {
         // makeHttpsRequest always passes exactly one request.
         HttpsRequestParams request = req[0];
         // Starting at -1 means an early return, or a loop whose attempts never received a status,
         // counts as an error in hasErrors.
         request.setErrorCode(-1);

         // Without a root the task returns before any connection; the process method then calls
         // onError with -1.
         if (mRootCert == null) {
            Log.e(TAG, "Trusted root is null");
            return request;
         }

         boolean flagStop = false;
         request.setRetriesCount(MAX_RETRIES_COUNT);
         request.setPrimaryServer(true);

         // Generate SSL context
         SSLContext ssl_context = null;
         TrustManagerFactory tmf = null;

         KeyStore keyStore;
         // The trust store holds only the supplied root, so the server chain must lead to it
         // rather than to the platform roots. Any failure here, such as bytes that are not a
         // certificate, returns -1 with no attempt made. The store is rebuilt in each task, so
         // setRootCert applies from the next request on.
         try {
            // We put trusted root into keyStore
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            keyStore.load(null);
            Certificate cert = cf.generateCertificate(new ByteArrayInputStream(mRootCert));
            keyStore.setCertificateEntry("MVPN CM TRUSTED ROOT", cert);
            // Create a TrustManager that trusts the CAs in our KeyStore
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            tmf = TrustManagerFactory.getInstance(algorithm);

            tmf.init(keyStore);

            // Create the MVPN CM SSLContext
            ssl_context = SSLContext.getInstance("TLS");
            ssl_context.init(null, tmf.getTrustManagers(), null);
         } catch (Exception e) {
            e.printStackTrace();
            return request;
         }

         HttpsURLConnection httpsUrlConnection = null;
         while (!flagStop) {
            // Checked at the start of each pass, so a cancel during a back-off takes effect once
            // the sleep ends or is interrupted.
            if (isCancelled()) {
               Log.i(TAG, "Thread '" + Thread.currentThread().getId() + "' was cancelled");
               return null;
            }
            try {
               URL url = new URL(request.isPrimaryServer() ? request.getPrimaryUrl() : request.getSecondaryUrl());

               httpsUrlConnection = (HttpsURLConnection) url.openConnection();

               httpsUrlConnection.setSSLSocketFactory(ssl_context.getSocketFactory());

               // The one-second connect and read timeouts surface as IOException, which leaves the
               // status unchanged and sends the loop into back-off.
               httpsUrlConnection.setRequestMethod("POST");
               httpsUrlConnection.setConnectTimeout(1000);
               httpsUrlConnection.setReadTimeout(1000);
               // An error status has no input stream: its text is in the error stream
               final int status = httpsUrlConnection.getResponseCode();
               String error = null;
               // For 4xx and 5xx the body comes from the error stream and xml is left as it was;
               // any other status has its body stored as the XML.
               if (status >= 400 && status <= 599) {
                  // There is no error stream when the server sent no text
                  InputStream errorStream = httpsUrlConnection.getErrorStream();
                  error = (errorStream == null) ? null : getStringFromInputStream(errorStream);
               } else {
                  String content = getStringFromInputStream(httpsUrlConnection.getInputStream());
                  request.setXml(content);
               }

               String timerMin = httpsUrlConnection.getHeaderField("MVPNCM-ScheduleAccessHint-TimerMin");
               String timerMax = httpsUrlConnection.getHeaderField("MVPNCM-ScheduleAccessHint-TimerMax");
               // Hints are taken only when both headers are present and are parsed in base 10.
               // Error responses can carry them too, but processTimersValues ignores those.
               if (timerMin != null && timerMax  != null)
               {
                  request.setTimerMin(Integer.parseInt(timerMin, 10));
                  request.setTimerMax(Integer.parseInt(timerMax, 10));
               }

               // Reached only after a complete response, so an IOException keeps the status from
               // the previous attempt, or -1.
               request.setError(error);
               request.setErrorCode(status);
            } catch (MalformedURLException e) {
               Log.i(TAG, "MalformedURLException: " + e);
            } catch (IOException e) {
               Log.i(TAG, "IOException: " + e);
            } finally {
               if (httpsUrlConnection != null) {
                  httpsUrlConnection.disconnect();
               }
            }
            // 200 and 404 both end the loop: 404 is a definite answer, not retried, and is still
            // reported through notifyError.
            if ((request.getErrorCode() == HttpsURLConnection.HTTP_OK) || (request.getErrorCode() == HttpsURLConnection.HTTP_NOT_FOUND))
            {                                
               flagStop = true;
            } else {
               // Retry with exponential back-off, then fall back to the secondary server.
               int millis = getSleepMillis(retryCount);
               if (millis > retryTimerMax * 1000)
                  millis = retryTimerMax * 1000;
               Log.i("MYDEBUG", "Sleep: " + millis);
               
               time += millis;
               // Either limit ends the current server. continue skips the sleep and the increment,
               // so the secondary starts at count 0 with a fresh time budget.
               if ((retryCount == retryLimit - 1) || (time >= expireTimer * 1000)) {
                  if (request.isPrimaryServer()) {
                     Log.i(TAG, "Switching to secondary server");
                     // change primary server to secondary server.
                     request.setPrimaryServer(false);
                     time = 0;
                     retryCount = 0;
                     continue;
                  } else {
                     // With both servers exhausted, the last status received, or -1, is returned
                     // and reported as an error.
                     Log.i(TAG, "Update failed");
                     // all servers and all retries are out.
                     flagStop = true;
                  }
               } else {
                  try {
                     Thread.sleep(millis);
                  } catch (InterruptedException e) {
                     Log.e(TAG, "Sleep failed.");
                  }
               }
               ++retryCount;
            }
         }
         return request;
      }

      @Override
      protected void onPostExecute(HttpsRequestParams result)
      {
         if (isCancelled())
            return;
         if (cm != null) {
            cm.processTimersValues(result);
         }
         switch (result.getOp()) {
         case GET_DEFAULT_POLICY:
         case GET_POLICY_BY_NAME:
            if (cm != null) {
               cm.processPolicy(result);
            }
            break;
         case GET_DEFAULT_POLICY_REV:
         case GET_POLICY_BY_NAME_REV:
            if (cm != null) {
               cm.processPolicyRev(result);
            }
            break;
         case GET_POLICY_LIST:
            if (cm != null) {
               // parse xml here
               cm.processPolicyList(result);
            }
            break;
         case GET_POLICY_LIST_REV:
            if (cm != null) {
               cm.processPolicyListRev(result);
            }
            break;
         default:
            Log.i(TAG, "Unknown request operation in onPostExecute");
         }
         if (threads.contains(this)) {
            threads.remove(this);
         }
      }

      /**
       * readLine strips line breaks, so a body "a\nb" becomes "ab". If a read fails, the text read
       * so far is returned; the reader is closed in every case.
       */
      private String getStringFromInputStream(InputStream is)
      {
         BufferedReader br = new BufferedReader(new InputStreamReader(is));
         StringBuilder sb = new StringBuilder();
         String line = null;
         try {
            while ((line = br.readLine()) != null) {
               sb.append(line);
            }
         } catch (IOException e) {
            Log.i(TAG, "IOException: " + e);
         } finally {
            try {
               br.close();
            } catch (IOException e) {
               Log.i(TAG, "IOException: " + e);
            }
         }
         return sb.toString();
      }
   }
}
