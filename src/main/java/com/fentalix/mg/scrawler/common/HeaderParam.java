/*
 * Plain mutable pair of two public strings: a parameter name and its value.
 */
package com.fentalix.mg.scrawler.common;

public class HeaderParam {
	public String param;
	public String value;
	
	public HeaderParam(String prm, String val) {
		this.param = prm;
		this.value = val;
	}
}
