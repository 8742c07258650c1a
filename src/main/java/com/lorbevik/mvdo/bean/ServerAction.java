/*
 * Turns a server's JSON reply into an action code with a message and tag, plus optional ad
 * settings, an ad list, a vote flag and a more link. parseInfoAction reads an "info" object with
 * optional "adinfo", "more" and "ads". parseAction reads an "update" object with optional "config"
 * and "ads". Both return null on any parse failure instead of throwing, so callers must check for
 * null.
 */
package com.lorbevik.mvdo.bean;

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
	public boolean voteEnable = false;

	public boolean adEnable = false;
	public String adId = "";
	public List<ServerAd> lstAds = new ArrayList<ServerAd>();
	public String moreUri;

	public ServerAction(int action, String message, Object tag) {
		this.actionType = action;
		this.message = message;
		this.tag = tag;
	}

	/**
	 * A missing or wrongly typed info.action, info.message or info.tag gives a null result. When
	 * "adinfo" and "more" are absent, ads stay disabled with an empty id and moreUri is an empty
	 * string.
	 */
	public static ServerAction parseInfoAction(String strJSON) {
		try {
			JSONObject jsonObj = new JSONObject(strJSON);

			JSONObject jsonInfo = jsonObj.getJSONObject("info");
			int action = jsonInfo.getInt("action");
			String msg = jsonInfo.getString("message");
			String tag = jsonInfo.getString("tag");

			boolean adEnable = false;
			String adId = "";
			if (jsonObj.has("adinfo")) {
				JSONObject jsonAd = jsonObj.getJSONObject("adinfo");
				// Only an enable value of exactly 1 turns ads on; 0, 2 or any other number leaves
				// them off.
				if (jsonAd.getInt("enable") == 1)
					adEnable = true;
				else adEnable = false;
				adId = jsonAd.getString("id").trim();
			}

			String more = "";
			if (jsonObj.has("more")) {
				more = jsonObj.getString("more");
			}

			ServerAction result = new ServerAction(action, msg, tag);

			// An ad entry lacking any of title, desc, icon or url aborts the whole parse and
			// returns null, not a partial list.
			if (jsonObj.has("ads")) {
				JSONArray jsonArr = jsonObj.getJSONArray("ads");
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonAdd = jsonArr.getJSONObject(i);
					result.lstAds.add(new ServerAd(jsonAdd.getString("title"),
							jsonAdd.getString("desc"), jsonAdd
									.getString("icon"), jsonAdd
									.getString("url")));
				}
			}

			result.adEnable = adEnable;
			result.adId = adId;
			result.moreUri = more;
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * This path never sets adEnable, adId or moreUri, so they keep their defaults of false, an
	 * empty string and null.
	 */
	public static ServerAction parseAction(String strJSON) {
		try {
			JSONObject jsonObj = new JSONObject(strJSON);
			JSONObject jsonUpdate = jsonObj.getJSONObject("update");
			int action = jsonUpdate.getInt("action");
			String msg = jsonUpdate.getString("message");
			String tag = jsonUpdate.getString("tag");

			ServerAction result = new ServerAction(action, msg, tag);

			// If "config" exists but has no boolean "enableVote", the whole parse fails and
			// returns null.
			if (jsonObj.has("config")) {
				result.voteEnable = jsonObj.getJSONObject("config").getBoolean(
						"enableVote");
			}

			if (jsonObj.has("ads")) {
				JSONArray jsonArr = jsonObj.getJSONArray("ads");
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonAdd = jsonArr.getJSONObject(i);
					result.lstAds.add(new ServerAd(jsonAdd.getString("title"),
							jsonAdd.getString("desc"), jsonAdd
									.getString("icon"), jsonAdd
									.getString("url")));
				}
			}

			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
