package com.fentalix.mg.base;

/**
 * A user action handed to IActionListener: its type and the data that goes with it.
 */
public class ActionEvent {
	private int eventType;
	private Object[] args;

	/**
	 * The array is stored as given, not copied, so later changes by the caller show through
	 * getArgs.
	 */
	public ActionEvent(int eventType, Object[] args) {
		this.eventType = eventType;
		this.args = args;
	}

	public int getEventType() {
		return eventType;
	}

	public Object[] getArgs() {
		return args;
	}

}
