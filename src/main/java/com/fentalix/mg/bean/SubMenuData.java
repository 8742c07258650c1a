/*
 * Pairs an int id with a title string; both fields are public.
 */
package com.fentalix.mg.bean;

public class SubMenuData {
  public int id;
  public String title;

  public SubMenuData(int id, String title) {
    this.id = id;
    this.title = title;
  }
}
