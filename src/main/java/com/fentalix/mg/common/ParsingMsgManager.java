/*
 * Singleton list of ParsingMsg entries kept in insertion order; callers clear it, add entries, and
 * look one up by site id.
 */
package com.fentalix.mg.common;

import com.fentalix.mg.bean.ParsingMsg;

import java.util.ArrayList;
import java.util.List;

public class ParsingMsgManager {
	private static ParsingMsgManager instance;
	private List<ParsingMsg> lstParsingMsg;
	
	public static ParsingMsgManager getInstance(){
		if(instance == null){
			instance = new ParsingMsgManager();
		}
		return instance;
	}
	
	private ParsingMsgManager(){
		lstParsingMsg = new ArrayList<ParsingMsg>();
	}
	
	public void clear(){
		if(lstParsingMsg != null){
			lstParsingMsg.clear();
		}
	}
	
	public void addParsingMsg(ParsingMsg pm){
		if(lstParsingMsg != null){
			lstParsingMsg.add(pm);
		}
	}
	
	/**
	 * Scans linearly and returns the first entry whose siteId matches, so with duplicates the
	 * earliest added wins; returns null when none matches.
	 */
	public ParsingMsg getParsingMsg(int siteId){
		if(lstParsingMsg != null){
			for(ParsingMsg pm : lstParsingMsg){
				if(pm.siteId == siteId){
					return pm;
				}
			}
		}
		return null;
	}
	
}
