/*
 * Serializable box around one arbitrary object; serializing it succeeds only if the wrapped object
 * is itself serializable.
 */
package com.lorbevik.mvdo.bean;

import java.io.Serializable;

public class DataWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	public Object data;

	public DataWrapper(Object obj){
		data = obj;
	}
}
