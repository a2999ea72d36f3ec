/*
 * Script exception whose message is the given text after the prefix "Unrecognized External: ".
 */
package com.soldaria.sdk.script;

class UnrecognizedExternalException extends ScriptException {

	UnrecognizedExternalException( String text ) {
		super( "Unrecognized External: "+text );
	}
}
