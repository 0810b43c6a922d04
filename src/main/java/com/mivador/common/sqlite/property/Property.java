package com.mivador.common.sqlite.property;

/**
 * Base of the column property types, such as Id.
 */
public class Property {

}
