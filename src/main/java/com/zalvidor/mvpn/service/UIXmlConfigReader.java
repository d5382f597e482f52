/*
 * Parses a policy XML string into a DOM and answers field queries with XPath against it. load must
 * succeed before any getter: mXPath is set only after a successful parse, and each getter checks
 * it, logging and returning null or false when it is absent. Each getter evaluates one fixed path
 * under /policy and returns the string value of the first matching text node.
 */
package com.zalvidor.mvpn.service;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class UIXmlConfigReader {

    //--------------------------------------------------------------------------
    // private data

    private static final String      TAG       = "MVPN_SERVICE_XML_UI_READER";
    /**
     * Both fields are replaced only when a parse succeeds, so a later load that fails leaves the
     * previous document and XPath in place.
     */
    private              Document    mDocument = null;
    private              XPath       mXPath    = null;

    public void load (Context context, String xml) {
        if (xml == null) {
            Log.e(TAG, "XML document is null");
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity hardening is best effort: if the parser rejects either feature, a warning is
            // logged and parsing still goes ahead.
            factory.setExpandEntityReferences(false);
            // keep external entities out where the parser supports switching them off
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                Log.w(TAG, "External entity features not supported by parser");
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The string is encoded as UTF-8 bytes for the parser; SAX and I/O errors are logged
            // and leave both fields unchanged.
            mDocument = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            XPathFactory xPathfactory = XPathFactory.newInstance();
            mXPath = xPathfactory.newXPath();
            return;
        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.getMessage());
        } catch (SAXException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        Log.e(TAG, "Error parsing XML document");
    }

    public void unload() {
    }

    /**
     * Returns the raw element text, such as "true", without turning it into a boolean.
     */
    public String getVpnEnabled() {
        String vpnEnabled = null;
        if (mXPath == null) {
            Log.e(TAG, "Document is not loaded");
        } else {
            try {
                XPathExpression expr = mXPath.compile("/policy/deviceCfg/vpnEnabled/text()");
                // String evaluation gives an empty string when no node matches, and this maps it
                // to null. A missing element and an empty one, such as <vpnEnabled/>, therefore
                // both return null.
                vpnEnabled = expr.evaluate(mDocument);
                if (vpnEnabled.length() == 0) {
                    vpnEnabled = null;
                }
            } catch (XPathExpressionException e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, "Error getting vpnEnabled from xml document");
            }
        }
        return vpnEnabled;
    }   
    
    public String getVpnGatewayIP() {
        String vpnGatewayIP = null;
        if (mXPath == null) {
            Log.e(TAG, "Document is not loaded");
        } else {
            try {
                XPathExpression expr = mXPath.compile("/policy/deviceCfg/vpnGatewayIP/text()");
                vpnGatewayIP = expr.evaluate(mDocument);
                if (vpnGatewayIP.length() == 0) {
                    vpnGatewayIP = null;
                }
            } catch (XPathExpressionException e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, "Error getting vpnGatewayIP from xml document");
            }
        }
        return vpnGatewayIP;
    }
    
    public boolean getUiDisabled() {
        boolean disableUi = false;
        if (mXPath == null) {
            Log.e(TAG, "Document is not loaded");
        } else {
            try {
                XPathExpression expr = mXPath.compile("/policy/deviceCfg/disableUI/text()");
                // Only case is ignored and nothing is trimmed: "TRUE" gives true, while " true",
                // "1" or a missing element give false.
                disableUi = "true".equalsIgnoreCase(expr.evaluate(mDocument));
            } catch (XPathExpressionException e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, "Error getting disableUI from xml document");
            }
        }
        return disableUi;
    }
    
    public String getPolicyName() {
        String policyName = null;
        if (mXPath != null) {
            try {
                XPathExpression expr = mXPath.compile("/policy/policyDescriptor/name/text()");
                // Unlike the other string getters, a missing name comes back as an empty string,
                // not null.
                policyName = expr.evaluate(mDocument);
            } catch (XPathExpressionException e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, "Error getting policy name from xml document");
            }
        } else {
            Log.e(TAG, "Document is not loaded");
        }
        return policyName;
    }
    
    public String getPrimaryCmAddress() {
        String pCM = null;
        if (mXPath == null) {
            Log.e(TAG, "Document is not loaded");
        } else {
            try {
                // The same empty-to-null rule applies, so a missing or empty primaryCMIP returns
                // null.
                XPathExpression expr = mXPath.compile("/policy/deviceCfg/primaryCMIP/text()");
                pCM = expr.evaluate(mDocument);
                if (pCM.length() == 0) {
                    pCM = null;
                }
            } catch (XPathExpressionException e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, "Error getting primaryCMIP from xml document");
            }
        }
        return pCM;
    }
    
    public String getSecondaryCmAddress() {
        String sCM = null;
        if (mXPath == null) {
            Log.e(TAG, "Document is not loaded");
        } else {
            try {
                XPathExpression expr = mXPath.compile("/policy/deviceCfg/secondaryCMIP/text()");
                sCM = expr.evaluate(mDocument);
                if (sCM.length() == 0) {
                    sCM = null;
                }
            } catch (XPathExpressionException e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, "Error getting secondaryCMIP from xml document");
            }
        }
        return sCM;
    }



}
