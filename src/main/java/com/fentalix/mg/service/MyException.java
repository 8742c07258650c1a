/*
 * Checked exception that carries only a message and adds nothing else to Exception.
 */
package com.fentalix.mg.service;

//-----------------------------------------------------------------------------
public class MyException extends Exception {
	private static final long serialVersionUID = 1L;

	public MyException(String message){
		super(message);
	}
}
