/*
 * Message tied to one site id and typed by the two constants; the constructor always replaces the
 * warning default.
 */
package com.fentalix.mg.bean;

public class ParsingMsg {
  public static final int PARSING_WARNING = 1;
  public static final int PARSING_ERROR = 2;
  public int issueType = PARSING_WARNING;
  public int siteId;
  public String msg;

  public ParsingMsg(int type, int siteId, String msg) {
    this.issueType = type;
    this.siteId = siteId;
    this.msg = msg;
  }
}
