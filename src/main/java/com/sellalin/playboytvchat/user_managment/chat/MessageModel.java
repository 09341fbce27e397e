/*
 * Holds one message's subject, body, date, type, folder and new flag as a DocumentCollection of
 * its attachments, tagged "MessageModel". Fields start null except the new flag, which starts
 * false. The accessors store and return values without checks.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import com.sellalin.common.dom.DocumentCollection;
import com.sellalin.playboytvchat.model.AttachmentModel;

import java.util.Date;

public class MessageModel extends DocumentCollection<AttachmentModel> {
    public static final String TAG = "MessageModel";

    private static final long serialVersionUID = 2160419069741409166L;

    private Boolean mNew = false;
    private String mSubject = null;
    private Date mDate = null;
    private String mBody = null;
    private String mType = null;
    private String mFolder = null;


    public MessageModel() {
        super(TAG);
    }


    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getBody() {
        return mBody;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public Date getDate() {
        return mDate;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public void setFolder(String folder) {
        mFolder = folder;
    }

    public String getFolder() {
        return mFolder;
    }


    /**
     * A boxed Boolean, so setNew(null) is stored as is and getNew can then return null.
     */
    public void setNew(Boolean isNew) {
        mNew = isNew;
    }

    public Boolean getNew() {
        return mNew;
    }
}
