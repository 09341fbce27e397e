/*
 * Collects voicemail messages on top of DataModel and builds the set of small photo URLs for the
 * users who sent them, joining each small photo name to the model's photo path.
 */
package com.sellalin.playboytvchat.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VoiceMessagesModel extends DataModel {

    private static final long serialVersionUID = -5873431627616612923L;

    public static final String TAG = "VoiceMessagesModel";
    
    private List<VoiceMessageModel> mVoicemailMessages
            = new ArrayList<VoiceMessageModel>();
    
    public VoiceMessagesModel() {
        super(TAG);
    }

    @Override
    public void reset() {
        super.reset();
        // Replaces the list rather than clearing it, so a list obtained earlier from getVoiceMails
        // keeps its old entries.
        mVoicemailMessages = new ArrayList<VoiceMessageModel>();
    }

    public List<VoiceMessageModel> getVoiceMails() {
        return mVoicemailMessages;
    }
    
    public void addVoiceMail(VoiceMessageModel voiceMail) {
        mVoicemailMessages.add(voiceMail);
    }
    
    /**
     * Linear scan returning the first message for which getId() == id holds, or null when none
     * does.
     */
    public VoiceMessageModel getVoiceMail(Long id) {
        for (VoiceMessageModel voiceMail : mVoicemailMessages) {
            if (voiceMail.getId() == id) {
                return voiceMail;
            }
        }
        return null;
    }
    
    public boolean hasVoicemails() {
        return (mVoicemailMessages != null
                && mVoicemailMessages.size() > 0);
    }
    
    /**
     * Skips messages lacking a user, photos or a non-empty small name; the set drops duplicates,
     * so two messages from one user with photos path "p" and small name "a.jpg" add "p/a.jpg"
     * once.
     */
    public Set<String> getSmallPhotoUrls() {
        Set<String> localResult
            = new HashSet<String>();

        for (VoiceMessageModel voiceMessage : getVoiceMails()) {
            if (voiceMessage.getUser() != null
                    && voiceMessage.getUser().getPhotos() != null
                    && voiceMessage.getUser().getPhotos().getSmall() != null
                    && voiceMessage.getUser().getPhotos().getSmall().length() > 0) {
                
                localResult.add(getPhotosPath()
                        + "/" + voiceMessage.getUser().getPhotos().getSmall());
            }
        }
        return localResult;
    }

}
