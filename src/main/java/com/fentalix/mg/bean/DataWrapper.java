/*
 * Serializable box for one object of any type, kept in the public data field.
 */
package com.fentalix.mg.bean;

import java.io.Serializable;

public class DataWrapper implements Serializable {
  private static final long serialVersionUID = 1L;
  public Object data;

  public DataWrapper(Object data) {
    this.data = data;
  }
}
