/*
 * Declares an empty public class with no fields or methods.
 */
package com.fentalix.mg;

public class Test {
	
}
