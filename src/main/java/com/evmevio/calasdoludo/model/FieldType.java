package com.evmevio.calasdoludo.model;

/**
 * Rectangle is the only shape defined.
 */
public enum FieldType {
	Rectangle
}
