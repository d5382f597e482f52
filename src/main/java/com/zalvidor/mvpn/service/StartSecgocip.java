/*
 * Links a VPN service to native libraries and looks up certificates in the Android CA store. The
 * service is held only through a weak reference. loadLibraries loads the native code, and
 * protectSocket reads the service on demand. queryCAIDs returns the SHA-1 hashes of trust-anchor
 * public keys, joined end to end and optionally narrowed to given subject names. The three
 * buildChainAndGetRootCA overloads turn encoded subject names into X500Principal filters. They
 * then either validate a supplied DER chain or, when the chain is empty, search the store,
 * returning one DER-encoded certificate or null.
 */
package com.zalvidor.mvpn.service;

import android.net.VpnService;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class StartSecgocip {

	/**
	 * Declared native, so a call throws UnsatisfiedLinkError unless loadLibraries has already
	 * loaded a library that implements it.
	 */
	public native int start_secgocip();

	/**
	 * Weak so this object does not keep the service alive; protectSocket returns false once the
	 * service has been collected.
	 */
	private WeakReference<VpnService> mVpnServiceRef;
	private static final String TAG = "MVPN_SERVICE";

	public StartSecgocip(VpnService vpnService) {
		mVpnServiceRef = new WeakReference<VpnService>(vpnService);
		Log.i(TAG, "StartSecgocip()");
	}

	/**
	 * Must run before start_secgocip. Only the engine library is optional: its link error is
	 * caught and logged, while a failure loading any other library propagates and stops the loads
	 * after it.
	 */
	public void loadLibraries(){
		// Load the library. If it's already loaded, this does nothing.
		System.loadLibrary("safezone-sw-fips");
		try {
		 System.loadLibrary("safezone-sw-fips-engine");
		} catch (UnsatisfiedLinkError e){ 
			Log.i(TAG, "No SafeZone engine");
		}
		System.loadLibrary("secgocip");
		System.loadLibrary("jnisecgocip");
		Log.i(TAG, "StartSecgocip.loadLibraries()");
	}
	
	/**
	 * VpnService.protect keeps traffic on this socket out of the VPN tunnel; the result is false
	 * if the service is gone or the platform refuses.
	 */
	public boolean protectSocket(int socket) {
		VpnService vpnService = mVpnServiceRef.get();
		if (vpnService == null) {
			Log.d(TAG, "VpnService object already removed.");
			return false;
		}
		boolean retval = vpnService.protect(socket);
		Log.i(TAG, "StartSecgocip.protectSocket()=" + retval);
		return retval;
	}
	
	//get a list of CA IDs -- public key hash
	
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Emits two uppercase hex digits per byte, high nibble first, with masking keeping each index
	 * in 0..15. For example, byte -1 masks to 255, and 255>>>4 = 15 and 255&0x0F = 15 give "FF",
	 * so {-1, 10} becomes "FF0A".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
    
	/**
	 * Type tags of the X.509 GeneralName entries returned by getSubjectAlternativeNames:
	 * rfc822Name, dNSName and iPAddress.
	 */
	private static final int SUBALTNAME_RFC822NAME   = 1;
	private static final int SUBALTNAME_DNSNAME      = 2;
	private static final int SUBALTNAME_IPADDRESS    = 7;


    /**
     * Each input element is a DER-encoded distinguished name, and an empty list means no filter.
     * Each matching anchor adds 20 hash bytes, so three matches give 60 bytes. On any exception,
     * the bytes written so far are returned, possibly none.
     */
    public byte[] queryCAIDs(final ArrayList<byte[]> trusted_ca_subjects)
    {
    	ArrayList<X500Principal> cas = new ArrayList<X500Principal>();
    	for(byte[] ca: trusted_ca_subjects){
    		cas.add(new X500Principal(ca));
    	}
    	
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    	try {          				

    		KeyStore ks = KeyStore.getInstance("AndroidCAStore");  
    		ks.load(null, null);

    		 //trust anchors of the Android CA store, including user-installed root certificates
    		PKIXParameters params = new PKIXParameters(ks);

    		// The anchors come from the store's trusted certificate entries; PKIXParameters throws
    		// InvalidAlgorithmParameterException if there are none.
    		for (TrustAnchor ta: params.getTrustAnchors()) {                    
    			X509Certificate cert = ta.getTrustedCert();

    			//only consider certs matching the subject name of trusted_ca_subjects
    			if(cas.isEmpty()) {
                    PublicKey key = cert.getPublicKey();
                    
                    outputStream.write(doSha1Hash(key));
                    Log.d(TAG, "key hash: " + bytesToHex(doSha1Hash(key)));	                        
			    }
			    else
				{

                    // Breaking at the first equal subject writes each anchor at most once, even
                    // when the filter lists the same name twice.
                    for (X500Principal ca: cas){
                        if (ca.equals(cert.getSubjectX500Principal()))
                        {
                            PublicKey key = cert.getPublicKey();
                            
							outputStream.write(doSha1Hash(key));
							Log.d(TAG, "key hash: " + bytesToHex(doSha1Hash(key)));
                            break;
                            
                        }
                    }
				}                    
		 	}

		}catch (CertificateException ex) {
			ex.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 

        return outputStream.toByteArray();
    }
    
    /**
     * Hashes the key's encoded form, which for X.509 keys is the SubjectPublicKeyInfo DER. Any
     * failure becomes a RuntimeException, which queryCAIDs catches in its generic handler.
     */
    private byte[] doSha1Hash(final PublicKey key)
    {
      byte[] buf = null;
      try
      {
        // Generate MessageDigest
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.reset();
        // Retrieve the public key encoded according to DER (defined in X.509) rules
        sha.update(key.getEncoded());
        // Generate the SHA1 hash of the public key
        buf = sha.digest();
      }
      catch(Exception e)
      {
          throw new RuntimeException("can't find SHA-1!");
      } 
      return buf;
    }
    
    //build chain and validate it against the Android CA store
    //return the encoded root CA certificate, or null
    public byte[] buildChainAndGetRootCA(final ArrayList<byte[]> chain, final ArrayList<X500Principal> cas){
    		
        // Holds the DER bytes of the trust anchor that validated the chain. It stays null when
        // parsing or validation fails, or when cas is non-empty and lacks the anchor's subject.
        byte[] RootCA = null;
   	 try{
	    		KeyStore ks = KeyStore.getInstance("AndroidCAStore");                
	    		ks.load(null, null);

		     // Needs the BC provider registered; otherwise this throws and the method returns
		     // null.
		     CertificateFactory fact = CertificateFactory.getInstance( "X.509", "BC");
		     List<X509Certificate> certChain = new ArrayList<X509Certificate>();

		     //all certificates are DER encoded
		     for (byte[] cert_byte : chain){
			     InputStream in = new ByteArrayInputStream(cert_byte);
			     X509Certificate cert_in = (X509Certificate)fact.generateCertificate(in);
			     certChain.add(cert_in);
		     }

		     // The path keeps the list order. PKIX expects the target certificate first, with each
		     // later one issuing the one before it, so any other order makes validate throw.
		     CertPath certPath = fact.generateCertPath(certChain);

		     PKIXParameters params = new PKIXParameters(ks);
			 // With revocation off, no CRL or OCSP check runs, so a revoked certificate still
			 // validates.
			 params.setRevocationEnabled(false);
		     CertPathValidator certPathValidator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
	
		     CertPathValidatorResult result = certPathValidator.validate(certPath, params);         

		     // The PKIX validator returns a PKIXCertPathValidatorResult, so this cast holds; the
		     // anchor is the store root that issued the last certificate in the path.
		     X509Certificate cert = ((PKIXCertPathValidatorResult) result).getTrustAnchor().getTrustedCert();
		     
		     boolean trusted = false;
		     if(!cas.isEmpty())
		     {
			     for (X500Principal ca: cas){
			    		 if (ca.equals(cert.getSubjectX500Principal()))
			    		 {
			    			 trusted = true;
			    			 break;
			    		 }
			     }
		     }
		     else{
		    	 trusted =  true; 
		     }
		     
		     if (trusted){
			     Log.d(TAG,"Certificate found! Subject DN: " + cert.getSubjectDN().getName() + " Issuer DN: " + cert.getIssuerDN().getName());
			     RootCA = cert.getEncoded(); 
			 }else
			 {
			     Log.d(TAG,"Certificate found was filtered out according to trust anchor DN rules.");		 
			 }
   	     }catch (CertPathValidatorException ex) {
		     System.out.println("validation failed on certificate number " + ex.getIndex() + ", details: " + ex.getMessage());
	     }
   	     catch( Exception e )
   	     {
		     e.printStackTrace();
   	     }        

   	 return RootCA;
    }
    
 
    /**
     * An empty chain switches from validation to a store lookup. remoteId is compared as a string
     * with the email, DNS and IP alternative names of every stored certificate. A match counts
     * only if cas is empty or holds that certificate's subject. Later matches overwrite earlier
     * ones, so the last matching alias enumerated wins, and null means no match.
     */
    public byte[] buildChainAndGetRootCA(final ArrayList<byte[]> chain, final String remoteId, final ArrayList<byte[]> trusted_ca_subjects){
    	
    	byte[] RootCA = null;
    	ArrayList<X500Principal> cas = new ArrayList<X500Principal>();
    	for(byte[] ca: trusted_ca_subjects){
    		cas.add(new X500Principal(ca));
    	}    	 
    	
    	if (chain.size() > 0)
    	{
    		RootCA = buildChainAndGetRootCA(chain, cas);
    	}else
    	{
    	  try{
    		  // no chain given: look for a stored certificate whose alternative name matches remoteId

    	     KeyStore ks = KeyStore.getInstance("AndroidCAStore");                
    	     ks.load(null, null);

       		    Enumeration<String> aliases = ks.aliases();
       		    while (aliases.hasMoreElements()) {
   	    		   String alias = aliases.nextElement();
   	    		   X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
   	    		   try{
   	    			   Collection<List<?>> altNames = cert.getSubjectAlternativeNames(); 
   	    			   if (altNames != null)
		    		   {
		    	    		   for (List next : altNames)
		    	    		   {
		    	    			   // Each entry is a two-element list: an Integer tag, then the
		    	    			   // value. For these three tags the value is a String, so equals
		    	    			   // can match remoteId directly.
		    	    			   int OID = (Integer)next.get(0);
		    	    			   switch( OID )
		    	    			   { 
		    	    			   	case SUBALTNAME_RFC822NAME: 	// email
		    	    			   	case SUBALTNAME_DNSNAME:     	// FQDN
		    	    			   	case SUBALTNAME_IPADDRESS:   	// IP address
		    	    			   		if (remoteId.equals(next.get(1)))
		    	    			   		{
		    	    			   			if (cas.isEmpty())
		    	    				    	{
		    	    				    	   RootCA = cert.getEncoded(); 
		    	    					   	   // This break leaves only the switch, so the scan of
		    	    					   	   // the remaining names and aliases goes on.
		    	    					   	   break;
		    	    				    	}
				    	    				else
				    	    				{
				    	                     for (X500Principal ca: cas){                        
				                        		if (ca.equals(cert.getSubjectX500Principal()))
				                        		{
					    	    				     RootCA = cert.getEncoded();                            		  
				                        			 break;
				                        		 }
				    	    			     }
				    	    			}                                    		 
		    	    			   		}
		    	    			   }
		    	    			   Log.i(TAG, "AltName: " + next.get(1) + " ? " + remoteId ) ;
		    	    		   }
		    		   }
   	    		   }
   	    		   catch (CertificateParsingException e) {
   	    		    	// A certificate whose extension cannot be parsed is skipped, and the alias
   	    		    	// scan continues.
   	    		    	Log.d(TAG, "Failed to get AltName for " + cert.getSubjectDN().getName());
   	    		   }
            	   
       		    }
     	 }catch( Exception e )
   	     {
   	          e.printStackTrace();
   	     }	    	   
    	}
        return RootCA;        
   }
    
    /**
     * A non-empty chain is delegated the same way. Otherwise remoteId is parsed as a DER-encoded
     * distinguished name, and a stored certificate with exactly that subject is taken unless cas
     * is non-empty and lacks that subject. A malformed remoteId throws on the first alias, so the
     * method returns null.
     */
    public byte[] buildChainAndGetRootCA(final ArrayList<byte[]> chain, final byte[] remoteId, final ArrayList<byte[]> trusted_ca_subjects){
    	
    	byte[] RootCA = null;
    	ArrayList<X500Principal> cas = new ArrayList<X500Principal>();
    	for(byte[] ca: trusted_ca_subjects){
    		cas.add(new X500Principal(ca));
    	}    	 
    	
    	if (chain.size() > 0)
    	{
    		RootCA = buildChainAndGetRootCA(chain, cas);
    	}else
    	{
    	  try{
    		  // no chain given: remoteId is an encoded subject DN, look for a stored certificate with that subject

    	     KeyStore ks = KeyStore.getInstance("AndroidCAStore");
    	     ks.load(null, null);

       		    Enumeration<String> aliases = ks.aliases();
       		    while (aliases.hasMoreElements()) {
   	    		   String alias = aliases.nextElement();
   	    		   X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
   	    		   X500Principal remote = new X500Principal(remoteId);
   	    		   Log.i(TAG, "Subject DN: " + cert.getSubjectDN().getName() + " ? " + remote.toString()) ;
   	    		   if (cert.getSubjectX500Principal().equals(remote))
   	    		   {
   	    			   if (cas.isEmpty())
   	    			   {
   	    			       RootCA = cert.getEncoded(); 
   	    			   	   // continue only moves to the next alias, so a later certificate with
   	    			   	   // the same subject replaces this one.
   	    			   	   continue;
   	    			   }
   	    			   else
   	    			   {
		                 for (X500Principal ca: cas){                        
                    		if (ca.equals(cert.getSubjectX500Principal()))
                    		{
	    	    				 RootCA = cert.getEncoded();
                    			 break;
                    		 }
	    				 }
	    			 }  
   	    		   }    			     
           	}
     	 }catch( Exception e )
   	     {
   	          e.printStackTrace();
   	     }	    	   
    	}
        return RootCA;        
   }    
}
