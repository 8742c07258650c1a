/*
 * Turns JSON replies from the server into ServerAction objects. Each holds an action code with its
 * message and tag, plus optional vote, ad and link settings. parseInfoAction reads an info block,
 * ad switches and parsing notes, and also refills the shared ParsingMsgManager. parseAction reads
 * an update block, a vote flag and a list of ServerAd entries. Both return null when the text is
 * not valid JSON or a required key is missing, because every exception is caught and printed.
 */
package com.fentalix.mg.bean;

import com.fentalix.mg.common.ParsingMsgManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerAction {
  public static final int ACTION_NONE = 0;
  public static final int ACTION_SHOW_MESSAGE = 1;
  public static final int ACTION_UPDATE = 2;
  public static final int ACTION_FORCE_UPDATE = 3;
  public static final int ACTION_TO_URL = 4;

  public int actionType = ACTION_NONE;
  public String message;
  public Object tag;

  public boolean voteEnable = false; // vote enable or not
  public String moreUri;

  // Ads - Data
  public boolean adEnable = false;
  public boolean forceBigAd = false;
  public String adId = "";
  public String adEntry = "";
  public String adExit = "";
  public String adBanner = "";

  public List<ServerAd> lstAds = new ArrayList<ServerAd>();

  public ServerAction(int action, String message, Object tag) {
    this.actionType = action;
    this.message = message;
    this.tag = tag;
  }

  /**
   * Requires info.action, info.message and info.tag. Other keys are optional, and any that are
   * absent leave empty strings or false.
   */
  public static ServerAction parseInfoAction(String strJSON) {
    try {
      JSONObject jsonObj = new JSONObject(strJSON);
      JSONObject jsonInfo = jsonObj.getJSONObject("info");
      int actionCode = jsonInfo.getInt("action");
      String msg = jsonInfo.getString("message");
      String tag = jsonInfo.getString("tag");

      boolean adEnable = false;
      String adId = "";
      if (jsonObj.has("adinfo")) {
        JSONObject jsonAd = jsonObj.getJSONObject("adinfo");
        // Only the value 1 turns ads on; 0, 2 or any other number turns them off.
        if (jsonAd.getInt("enable") == 1)
          adEnable = true;
        else
          adEnable = false;
        adId = jsonAd.getString("id").trim();
      }

      String more = "";
      if (jsonObj.has("more")) {
        more = jsonObj.getString("more");
      }

      boolean forceBigAd = false;
      if (jsonObj.has("forceBigAd")) {
        if (jsonObj.getInt("forceBigAd") == 1)
          forceBigAd = true;
        else
          forceBigAd = false;
      }

      ServerAction result = new ServerAction(actionCode, msg, tag);

      // If adBanner is present, adEntry and adExit are required too; a missing one throws, and the
      // whole parse returns null.
      if (jsonObj.has("adBanner")) {
        result.adBanner = jsonObj.getString("adBanner");
        result.adEntry = jsonObj.getString("adEntry");
        result.adExit = jsonObj.getString("adExit");
      }

      result.adEnable = adEnable;
      result.adId = adId;
      result.moreUri = more;
      result.forceBigAd = forceBigAd;

      if (jsonObj.has("parsingMsg")) {
        JSONArray jsonArrMsg = jsonObj.getJSONArray("parsingMsg");
        // The manager is cleared only when the key exists, so a reply without parsingMsg keeps
        // earlier notes. If a later entry fails, the notes already added stay and null is
        // returned.
        ParsingMsgManager.getInstance().clear();
        for (int i = 0; i < jsonArrMsg.length(); i++) {
          JSONObject jsonPm = jsonArrMsg.getJSONObject(i);
          // An allowAccess of 1 gives a warning; any other value gives an error.
          int type = (jsonPm.getInt("allowAccess") == 1 ? ParsingMsg.PARSING_WARNING : ParsingMsg.PARSING_ERROR);
          ParsingMsg pm = new ParsingMsg(type, jsonPm.getInt("siteId"), jsonPm.getString("msg"));
          ParsingMsgManager.getInstance().addParsingMsg(pm);
        }
      }

      return result;

    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Requires update.action, update.message and update.tag. Unlike parseInfoAction, moreUri stays
   * null here.
   */
  public static ServerAction parseAction(String strJSON) {
    try {
      JSONObject jsonObj = new JSONObject(strJSON);
      JSONObject jsonUpdate = jsonObj.getJSONObject("update");
      int actionCode = jsonUpdate.getInt("action");
      String msg = jsonUpdate.getString("message");
      String tag = jsonUpdate.getString("tag");

      ServerAction result = new ServerAction(actionCode, msg, tag);

      if (jsonObj.has("config")) {
        // A config object without enableVote throws, which makes the whole result null.
        result.voteEnable = jsonObj.getJSONObject("config").getBoolean("enableVote");
      }

      // Without ads, lstAds stays an empty list rather than null.
      if (!jsonObj.has("ads"))
        return result;

      JSONArray jsonArr = jsonObj.getJSONArray("ads");
      for (int i = 0; i < jsonArr.length(); i++) {
        JSONObject jsonAdd = jsonArr.getJSONObject(i);
        // Every ad needs all four keys; one missing key throws away the whole result.
        ServerAd item = new ServerAd(jsonAdd.getString("title"), jsonAdd.getString("desc"), jsonAdd.getString("icon"), jsonAdd.getString("url"));
        result.lstAds.add(item);
      }

      return result;

    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }
}
