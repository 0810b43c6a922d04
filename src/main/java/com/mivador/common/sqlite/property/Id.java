/*
 * Property subtype with only an empty constructor and no members of its own.
 */
package com.mivador.common.sqlite.property;

public class Id extends Property {

	public Id() {
	}

}
