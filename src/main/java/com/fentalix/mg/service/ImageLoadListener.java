/*
 * Receives page image progress: the start of a wait, a percentage, then the bytes or null.
 */
package com.fentalix.mg.service;

//-----------------------------------------------------------------------------
public interface ImageLoadListener {
	public void loadImageFinish(byte[] imgData);
	public void startLoading();
	public void setLoadingPercent(int percent);
}
