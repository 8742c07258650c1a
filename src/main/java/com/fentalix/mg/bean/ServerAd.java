/*
 * Four strings describing one ad entry, filled from the ads array by ServerAction.parseAction.
 */
package com.fentalix.mg.bean;

public class ServerAd {
  public String title;
  public String desc;
  public String iconUrl;
  public String url;

  public ServerAd(String title, String desc, String iconUrl, String url) {
    this.title = title;
    this.desc = desc;
    this.iconUrl = iconUrl;
    this.url = url;
  }
}
