/*
 * A checked exception that carries only a message, constructible only within its package.
 */
package com.soldaria.sdk.script;

class ScriptException extends Exception {

	ScriptException( String message ) {
		super( message );
	}
}
