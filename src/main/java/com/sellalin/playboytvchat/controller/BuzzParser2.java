package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.BuzzModel;
import com.sellalin.playboytvchat.model.UserModel;

/**
 * Reuses the minimal data tree and adds four user sections, all feeding one BuzzModel.
 */
public class BuzzParser2 extends DataConfigParser {

	private BuzzModel buzzModel = null;
	
    public BuzzParser2(BuzzModel buzzModel) {
        super(buzzModel, true);
        this.buzzModel = buzzModel;

        // The number passed with each section is the user category that UserParser receives for
        // that section's users.
        addChild(new BuzzSectionParser("audios", 1));
        addChild(new BuzzSectionParser("videos", 2));
        addChild(new BuzzSectionParser("shouts", 3));
        addChild(new BuzzSectionParser("photos", 4));
    }
    
    // delegates all parsing of <user> elements, using common/re-usable code, but passing itself as listener to be notified of the end of each user parsed
    class BuzzSectionParser extends ElementHandler implements UserParser.UserListener {
    	
    	public BuzzSectionParser(String elementName, int userCategory) {
    		super(elementName);
    		
    		// delegate parsing of <user> elements to a UserParser
            ElementHandler userParser = new UserParser(this,"user",userCategory);
            addChild(userParser);    		
    	}
    	
        @Override
        public void onElementStart() {
            Log.d("BuzzParser","parsing user");
        }

        // feedback from UserParser that a user just got parsed
		@Override
		public void onUserParsed(UserModel userModel) {
			// Users from all four sections land in the same BuzzModel.
			buzzModel.addUser(userModel); // keep that user
		}    	
    }
	
}
