/*
 * Receives a background load's outcome, results or an error message, tagged with the request's
 * service id.
 */
package com.fentalix.mg.service;

//-----------------------------------------------------------------------------
public interface IServiceListener {
	public void serviceLoadCompleted(int serviceID, Object[] objParams);
	public void serviceLoadError(int serviceID, String sError);
}
