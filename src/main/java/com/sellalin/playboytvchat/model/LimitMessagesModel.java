/*
 * Keeps a list of usage limits and looks one up by its type name.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentObject;

import java.util.ArrayList;
import java.util.List;

public class LimitMessagesModel extends DocumentObject {
	private static final long serialVersionUID = -5159428562308947343L;
	
	private List<LimitModel> mLimits = new ArrayList<LimitModel>(); 
	

	public LimitMessagesModel() {		
		super("LimitMessagesModel");
	}
	
	public List<LimitModel> getLimits() {
		return mLimits;
	}
	public void addLimit(LimitModel limit) {
		mLimits.add(limit);
	}
	
	public boolean hasLimits() {
		return (mLimits != null && mLimits.size() > 0);
	}
	
	/**
	 * Linear search by type that ignores case and skips entries with no type: a limit of type
	 * "Messages" matches a request for "messages"; returns the first match, or null when none
	 * matches.
	 */
	public LimitModel getLimitModel(String model) {
		for (LimitModel modl : this.mLimits) {
			if (modl.getType() != null && modl.getType().equalsIgnoreCase(model)) {
				return modl;
			}
		}
		
		return null;
	}
	
}
