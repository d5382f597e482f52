/*
 * Checked exception that adds no fields, constructors or messages of its own.
 */
package com.zalvidor.mvpn.common;

public class WeakObjectNotFoundException extends Exception{

	private static final long serialVersionUID = 1478516290868928251L;
}
