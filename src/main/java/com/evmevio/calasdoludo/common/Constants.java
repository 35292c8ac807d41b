/*
 * Holds the web address opened when the logo text on the main screen is tapped.
 */
package com.evmevio.calasdoludo.common;

public interface Constants {

	public static final String URL_EVMEVIO = "http://www.ludo-studio.example";
	
}
