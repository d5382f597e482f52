/*
 * Turns VPN policy XML strings into values: the text produced by a bundled XSLT stylesheet, the
 * string value of an XPath expression, revision fields, and a PolicyList of Policy entries. Every
 * public method builds a new DocumentBuilder (and a new Transformer or XPath), parses the whole
 * string as UTF-8, and works from the root element. Failures are logged and turned into "" or null
 * instead of being thrown. The only shared state is the static AssetManager, which must be set
 * through setupAssetManager before generateConfig or readFile is used.
 */
package com.zalvidor.mvpn.confmgr.xml;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MvpnXmlUtils {
	/**
	 * styleSheetPath is the asset name that createTransformer loads, so it is resolved through
	 * assetManager and not the file system.
	 */
	private static final String TAG = "MVPN_SERVICE_CM",
								styleSheetPath = "Policy.xslt";

	/**
	 * Shared by every caller in the process; until setupAssetManager runs it is null, and readFile
	 * then fails with a NullPointerException at open.
	 */
	private static AssetManager assetManager = null;

	public static void setupAssetManager(AssetManager am) {
		assetManager = am;
	}
	
	/**
	 * Line terminators are dropped because readLine strips them and nothing is appended between
	 * lines, so an asset holding "a\nb" is returned as "ab". An IOException from open or reading
	 * reaches the caller.
	 */
	public static String readFile(String fileName) throws IOException {
		InputStream in = assetManager.open(fileName, AssetManager.ACCESS_STREAMING);
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		
		StringBuilder sb = new StringBuilder();
		String next;
		try {
			while ((next = br.readLine()) != null) {
				sb.append(next);
			}
		} finally {
			// The finally block closes the reader, and with it the asset stream, even when
			// readLine throws.
			br.close();
		}
		
		return sb.toString();
	}

	/**
	 * Returns null instead of throwing when the parser configuration fails, and every public
	 * method checks for that null before parsing.
	 */
	private static DocumentBuilder createDocumentBuilder() {
		DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
        xmlFactory.setNamespaceAware(true);
        xmlFactory.setIgnoringComments(true);
        // In JAXP this takes effect only when the parser validates against a DTD, so without one,
        // whitespace text nodes are kept.
        xmlFactory.setIgnoringElementContentWhitespace(true);
        DocumentBuilder builder;
        try {
            builder = xmlFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "Wrong XML parser configuration: " + e.getMessage());
            builder = null;
        }
        return builder;
	}

	/**
	 * Each call reads and compiles the stylesheet again, so every generateConfig pays for one
	 * asset read and one XSLT compile. Returns null if either step fails.
	 */
	private static Transformer createTransformer() {
        Transformer transformer = null;
        try {
			String xsltString = readFile(styleSheetPath);
			StreamSource xsltSource = new StreamSource(new ByteArrayInputStream(xsltString.getBytes("UTF-8")));
			TransformerFactory tFactory = TransformerFactory.newInstance();
			transformer = tFactory.newTransformer(xsltSource);
			// The text output method gives plain character output with no XML declaration or
			// markup escaping.
			transformer.setOutputProperty(OutputKeys.METHOD, "text");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		} catch (IOException e) {
	        Log.e(TAG, "Transformer creation failed: " + e.getMessage());
	        transformer = null;
		} catch (TransformerConfigurationException e) {
	        Log.e(TAG, "Transformer creation failed: " + e.getMessage());
	        transformer = null;
		}
        
        return transformer;
	}
	
	private static XPath createXPath() {
		XPathFactory xPathFactory = XPathFactory.newInstance();
        return xPathFactory.newXPath();
	}
	
	/**
	 * Returns the stylesheet's text output for the given policy XML, or "" if the builder or
	 * transformer could not be created or if parsing or the transform failed. A stylesheet that
	 * legitimately produces nothing also gives "".
	 */
	public static String generateConfig(String xmlString) {
		DocumentBuilder documentBuilder = createDocumentBuilder();
		Transformer transformer = createTransformer();
		if(documentBuilder != null && transformer != null) {
			try {
				Document document = documentBuilder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
				Element docRoot = document.getDocumentElement();
		        
		        StringWriter stringWriter = new StringWriter();
				StreamResult result = new StreamResult(stringWriter);
				// The root element is passed instead of the Document, so the stylesheet's root
				// match sees the element as its context.
				transformer.transform(new DOMSource(docRoot), result);
				return stringWriter.toString();
			} catch (TransformerException e) {
				Log.e(TAG, "Generate configuration failed: " + e.getMessage());
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Generate configuration failed: " + e.getMessage());
			} catch (SAXException e) {
				Log.e(TAG, "Generate configuration failed: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Generate configuration failed: " + e.getMessage());
			}
		}
		
		return "";
	}
	
	/**
	 * Returns the XPath string value of the first matching node. That is "" when nothing matches
	 * and null only when setup, encoding, parsing or the expression fails. For example,
	 * "/policy/paramsVpn/retryLimit" on
	 * <policy><paramsVpn><retryLimit>3</retryLimit></paramsVpn></policy> gives "3".
	 */
	public static String xpathQuery(String path, String xmlString) {
		DocumentBuilder documentBuilder = createDocumentBuilder();
		XPath xPath = createXPath();

		if(documentBuilder != null && xPath != null) {
			try {
				Document document = documentBuilder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
				Element docRoot = document.getDocumentElement();
				return xPath.evaluate(path, docRoot);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Query failed: " + e.getMessage());
			} catch (SAXException e) {
				Log.e(TAG, "Query failed: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Query failed: " + e.getMessage());
			} catch (XPathExpressionException e) {
				Log.e(TAG, "Query failed: " + e.getMessage());
			}
		}
		return null;
	}

	public static String getPolicyRevision(String xmlString) {
		DocumentBuilder documentBuilder = createDocumentBuilder();
		XPath xPath = createXPath();

		if(documentBuilder != null && xPath != null) {
			try {
				Document document = documentBuilder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
				Element docRoot = document.getDocumentElement();
				// This absolute path matches only when the document's root element is itself named
				// policyRevision. Otherwise the result is "".
				return xPath.evaluate("/policyRevision", docRoot);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Cannot get policy revision: " + e.getMessage());
			} catch (SAXException e) {
				Log.e(TAG, "Cannot get policy revision: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Cannot get policy revision: " + e.getMessage());
			} catch (XPathExpressionException e) {
				Log.e(TAG, "Cannot get policy revision: " + e.getMessage());
			}
		}
		return null;		
	}

	public static PolicyList getPolicyList(String xmlString) {
		DocumentBuilder documentBuilder = createDocumentBuilder();
		XPath xPath = createXPath();

		if(documentBuilder != null && xPath != null) {
			try {
				Document document = documentBuilder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
				Element docRoot = document.getDocumentElement();
				String listRevision = xPath.evaluate("/policyList/policyListRevision", docRoot);
				// The list keeps the whole original string along with the revision read just
				// before.
				PolicyList list = new PolicyList(listRevision, xmlString);
				
		        // NODESET makes evaluate return a NodeList of every policyDescriptor child of the
		        // root, in document order.
		        NodeList nodeList = (NodeList) xPath.evaluate("/policyList/policyDescriptor", docRoot, XPathConstants.NODESET);
		        for(int index = 0; index < nodeList.getLength(); index++) {
		        	Node node = nodeList.item(index);
		        	// These paths are relative, so each one is read from the current descriptor. A
		        	// missing child gives "" and not null.
		        	String policyRevision = xPath.evaluate("policyRevision", node);
					String name = xPath.evaluate("name", node);
					String description = xPath.evaluate("description", node);
					// Boolean.valueOf is true only for "true" in any letter case. A missing
					// default element ("") or "1" gives false.
					boolean isDefault = Boolean.valueOf(xPath.evaluate("default", node));
					
					Policy policy = new Policy(name, policyRevision, description, isDefault);
					list.addPolicy(policy);
		        }
		        
				return list;
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Cannot get policies from policy list: " + e.getMessage());
			} catch (SAXException e) {
				Log.e(TAG, "Cannot get policies from policy list: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Cannot get policies from policy list: " + e.getMessage());
			} catch (XPathExpressionException e) {
				Log.e(TAG, "Cannot get policies from policy list: " + e.getMessage());
			}
		}
		return null;
	}

	public static String getPolicyListRevision(String xmlString) {
		DocumentBuilder documentBuilder = createDocumentBuilder();
		XPath xPath = createXPath();

		if(documentBuilder != null && xPath != null) {
			try {
				Document document = documentBuilder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
				Element docRoot = document.getDocumentElement();
				// As in getPolicyRevision, the absolute path matches only a root element with this
				// name.
				return xPath.evaluate("/policyListRevision", docRoot);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Cannot get policy list revision: " + e.getMessage());
			} catch (SAXException e) {
				Log.e(TAG, "Cannot get policy list revision: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Cannot get policy list revision: " + e.getMessage());
			} catch (XPathExpressionException e) {
				Log.e(TAG, "Cannot get policy list revision: " + e.getMessage());
			}
		}
		return null;
	}
}
