/*
 * Kinds of board field, checked by Player and Field.
 */
package com.evmevio.calasdoludo.model;

public enum Feature {
	HOME, NORMAL, GLOBE, STAR, NEAR_END, END
}
