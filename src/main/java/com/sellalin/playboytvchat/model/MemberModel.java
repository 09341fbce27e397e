/*
 * Holds a page of members: users and operators, each with total and returned counts, plus map
 * bubbles. Users and operators are added through methods that skip entries whose id is already
 * present, while mergeUsers appends two lists alternately without that check. The photo URL lists
 * are built parallel to getUsers, so index i of either list belongs to user i. reset empties all
 * three lists and the user counts.
 */
package com.sellalin.playboytvchat.model;

import com.sellalin.playboytvchat.maps.BubbleModel;

import java.util.ArrayList;
import java.util.List;

public class MemberModel extends DataModel {
	public static final String TAG = MemberModel.class.getSimpleName();
	
	private static final long serialVersionUID = 1708686686278767876L;
	
	private Integer mAllUsers = null;
	private Integer mReturnedUsers = null;
	private List<UserModel> users = new ArrayList<UserModel>();


	private Integer mAllOperators = null;
	private Integer mReturnedOperators = null;
	private List<UserModel> operators = new ArrayList<UserModel>();

    private List<BubbleModel> bubbles = new ArrayList<BubbleModel>();

	public MemberModel() {
		super("MemberModel");
	}

	
	@Override
	public void reset() {
		// The operator counts mAllOperators and mReturnedOperators are not cleared here and keep
		// their last values.
		mAllUsers = null;
		mReturnedUsers = null;
		setDirty(false);
		users = new ArrayList<UserModel>();
		operators = new ArrayList<UserModel>();
        bubbles = new ArrayList<BubbleModel>();
	}

	
	public void addUser(UserModel u) {
		boolean retBool = false;
		for (UserModel item : this.users) {
			// A user counts as already present when the ids compare equal with ==; the first match
			// ends the scan and the new user is dropped.
			if (item.getId() == u.getId()) {
				retBool = true;
				break;
			}
		}
		
		if (!retBool) {
			users.add(u);
		}
	}

	public void addOperator(UserModel u) {
		boolean retBool = false;
		for (UserModel item : this.operators) {
			if (item.getId() == u.getId()) {
				retBool = true;
				break;
			}
		}
		
		if (!retBool) {
			operators.add(u);
		}

	}
	
	/**
	 * Returns the first user whose id matches, or null if none does.
	 */
	public UserModel getUser(Long userId) {
		for (UserModel item : this.users) {
			if (item.getId() == userId) {
				return item;
			}
		}
		return null;
	}

	
	public List<UserModel> getUsers() {
		return users;
	}
	// returns users belonging to the given feed
	public List<UserModel> getUsers(int feed) {
		// Builds a new list, so the caller may change it without touching the stored users.
		List<UserModel> retUsers = new ArrayList<UserModel>();
		for (UserModel item : this.users) {
			if (item.getParentFeed() == feed) {
				retUsers.add(item);
			}
		}
		return retUsers;
	}
	
	
	public List<UserModel> getOperators() {
		return operators;
	}
	
	public boolean hasUsers() {
		return users != null && users.size() > 0;
	}	
	
	public boolean hasOperators() {
		return operators != null && operators.size() > 0;
	}	
	
	
	public void setAllUsers(Integer usersCount) {
		this.mAllUsers = usersCount;
	}
	public Integer getAllUsers() {
		return mAllUsers;
	}
	public int getAllUsersNumValue() {
		// A count that was never set reads as 0.
		if (this.mAllUsers == null) {return 0;}
		return this.mAllUsers;
	}
	
	
	public void setReturnedUsers(Integer returnedUsers) {
		this.mReturnedUsers = returnedUsers;
	}
	public Integer getReturnedUsers() {
		return mReturnedUsers;
	}
	
	public List<String> getSmallPhotoUrls() {
		List<UserModel> users = this.getUsers();
		List<String> items = new ArrayList<String>(users.size());
		
		for (UserModel item : users) {

			// The file name is joined to the photos path with a slash, so path "img" and name
			// "a.jpg" give "img/a.jpg"; users without a small photo get null, which keeps
			// positions aligned with getUsers.
			if (item.getPhotos().getSmall() != null && item.getPhotos().getSmall().length() > 0) {

				String photoUrl = this.getPhotosPath() + "/" + item.getPhotos().getSmall();
				items.add(photoUrl); 
					
			} else {

				items.add(null);
				
			}
		}
		return items;
	}
	
	public List<String> getMediumPhotoUrls() {
		List<UserModel> users = this.getUsers();
		List<String> items = new ArrayList<String>(users.size());
		
		for (UserModel item : users) {

			if (item.getPhotos().getMedium() != null && item.getPhotos().getMedium().length() > 0) {

				String photoUrl = this.getPhotosPath() + "/" + item.getPhotos().getMedium();
				items.add(photoUrl); 
					
			} else {

				items.add(null);
				
			}
		}
		return items;
	}

	
	public void setAllOperators(Integer operatorsCount) {
		this.mAllOperators = operatorsCount;
	}
	public Integer getAllOperators() {
		return mAllOperators;
	}
	
	
	public void setReturnedOperators(Integer returnedOperators) {
		this.mReturnedOperators = returnedOperators;
	}
	public Integer getReturnedOperators() {
		return mReturnedOperators;
	}

	
	public void mergeUsers(List<UserModel> users1, List<UserModel> users2) {
		List<UserModel> itemsToIter;
		// Loops as far as the longer list and, at each step, takes one item from each list that
		// still has one, appending to the existing users: [A, B, C] and [X] append A, X, B, C.
		if (users1.size() >= users2.size()) {
			itemsToIter = users1;
		} else {
			itemsToIter = users2;
		}
		
		for (int index = 0; index < itemsToIter.size(); index++) {
			if (users1.size() > index) {
				this.users.add(users1.get(index));
			}
			if (users2.size() > index) {
				this.users.add(users2.get(index));
			}
		}

	}

    public List<BubbleModel> getBubbles() {
        return this.bubbles;
    }
    public  void  addBubble(BubbleModel bubble) {
        this.bubbles.add(bubble);
    }
    public boolean hasBubbles() {
        return this.bubbles != null && this.bubbles.size() > 0;
    }

}
