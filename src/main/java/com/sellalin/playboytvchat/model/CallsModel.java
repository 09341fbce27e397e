/*
 * Holds two collections of calls, those placed to others and those received, on top of the shared
 * DataModel paths. Its photo helper walks both collections to collect distinct small-photo URLs
 * for the users in them, and reset empties both collections in place.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.common.dom.DocumentCollection;

import java.util.HashSet;
import java.util.Set;

public class CallsModel extends DataModel {

	private static final long serialVersionUID = 2421738754223250597L;
	
	public static final String TAG = "CallsModel";
	
	/**
	 * Both collections are created in the constructor and never replaced, so callers may keep the
	 * references returned by the getters.
	 */
	private DocumentCollection<CallModel> mCallsTo = null;
	private DocumentCollection<CallModel> mCallsFrom = null;
	
	public CallsModel() {
		super(TAG);
		
		mCallsTo = new DocumentCollection<CallModel>("calls_to");
		mCallsFrom = new DocumentCollection<CallModel>("calls_from");
	}
	
	/**
	 * Get unique call members as small photos urls hub.
	 * @return Calls members small photos HashSet.
	 */
	public Set<String> getSmallPhotoUrls() {
		// A HashSet keeps each URL once, so a user who appears in several calls, in either
		// direction, contributes a single entry.
		HashSet<String> urls = new HashSet<String>();
		
		for (CallModel call : mCallsTo.getList()) {
			UserModel user = call.getUser();
			// Calls without a user, and users whose small photo name is null or empty, are skipped
			// instead of adding a null URL.
			if (user != null) {
				String path = user.getPhotos().getSmall();
				if (path != null && path.length() > 0) {
					// The prefix is chosen by isOperator(): one branch uses getPhotosPath() and
					// the other getPhotosPathOperators(), each joined to the name with a slash.
					if (user.isOperator()) {
						urls.add(getPhotosPath() + "/" + path);
					} else {
						urls.add(getPhotosPathOperators() + "/" + path);
					}
				}
			}
		}
		// Same steps for received calls, adding into the same set.
		for (CallModel call : mCallsFrom.getList()) {
			UserModel user = call.getUser();
			if (user != null) {
				String path = user.getPhotos().getSmall();
				if (path != null && path.length() > 0) {
					if (user.isOperator()) {
						urls.add(getPhotosPath() + "/" + path);
					} else {
						urls.add(getPhotosPathOperators() + "/" + path);
					}
				}
			}
		}
		return urls;
	}

	public DocumentCollection<CallModel> getCallsTo() {
		return mCallsTo;
	}
	
	public DocumentCollection<CallModel> getCallsFrom() {
		return mCallsFrom;
	}

	/**
	 * Resets the two collections only; the inherited DataModel paths and the base object state are
	 * left as they are.
	 */
	@Override
	public void reset() {	
		mCallsTo.reset();
		mCallsFrom.reset();
	}
}
