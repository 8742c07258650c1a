package com.fentalix.mg.control;

/**
 * A button of the Toolbar: its id, handed back on click, and its title.
 */
public class ToolbarButton {
	private int id;
	private String title;

	/**
	 * Both values are fixed once built; neither is checked for null.
	 */
	public ToolbarButton(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

}
