/*
 * Lets script code reach outside values: named variables, functions called with a Vector of
 * arguments, and indexed elements; setters and getElement may throw UnrecognizedExternalException.
 */
package com.soldaria.sdk.script;

import java.util.Vector;

interface ExternalFunctions {
	public Object getVariable( String name );
	public Object callFunction( String name , Vector args );
	public void setVariable(String name , Object varObject) throws UnrecognizedExternalException;
	public void setElement(String name , Object indexObj , Object valueObject) throws UnrecognizedExternalException;
	public Object getElement(String name , Object indexObj) throws UnrecognizedExternalException;

}
