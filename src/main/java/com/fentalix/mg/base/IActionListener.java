/*
 * Callback through which screens receive ActionEvent objects, such as list clicks.
 */
package com.fentalix.mg.base;

public interface IActionListener {
  public void onActionPerform(ActionEvent event);
}
