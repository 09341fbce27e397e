/*
 * Models a tree node that has a name, a numeric id and an ordered list of child nodes, and can be
 * saved as a whole through Java object serialization. Children are found, replaced and deleted by
 * name, by id or by both. write and read move a node and its whole subtree through a stream.
 * saveToFile stamps mCacheTimestamp before writing to the app's private storage, so
 * hasFreshCacheData can later judge how old that saved state is.
 */
package com.sellalin.common.dom;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentObject implements Serializable, Cloneable {

	private static final long serialVersionUID = -128339944537519458L;

	private String mName = "";
	private long mId = 0;
	/**
	 * Created empty in the constructor. getChildren returns this same list, so a caller's changes
	 * to it change the node.
	 */
	private List<DocumentObject> mChildren = null;
    private long mCacheTimestamp = 0;

	public DocumentObject(String name) {
		this.mName = name;
		this.mChildren = new ArrayList<DocumentObject>();
	}

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
		return this.mName;
	}

    public long getCacheTimestamp() {
        return mCacheTimestamp;
    }

    public void setCacheTimestamp(long mCacheTimestamp) {
        this.mCacheTimestamp = mCacheTimestamp;
    }

    public void addChild(DocumentObject documentObject) {
		mChildren.add(documentObject);
	}

	public List<DocumentObject> getChildren() {
		return mChildren;
	}

	/**
	 * Replaces the first child with the same name and keeps its position; ids are not compared.
	 * When no name matches, it adds nothing and returns false.
	 */
	public boolean updateChild(DocumentObject documentObject) {
		
		for (int i=0; i < mChildren.size(); i++) {
			if (mChildren.get(i).getName().equals(documentObject.getName())) {
				mChildren.set(i, documentObject);
				return true;
			}
		}
		
		return false;
	}

	/**
	 * An id of -1 acts as a wildcard and returns the first child with that name. Otherwise name
	 * and id must both match, so a lookup for "a" with id 5 skips an "a" with id 3 and keeps
	 * scanning.
	 */
	public DocumentObject findDocumentObject(String name, long id) {
		for (DocumentObject documentObject : mChildren) {
			if (documentObject.getName().equals(name)) {
                if (id == -1) {
                    return documentObject;
                } else {
                    if (documentObject.getId() == id)
                        return documentObject;
                }
			}
		}

		return null;
	}

    /**
     * Removes every matching child. i only advances when nothing was removed, because a removal
     * shifts the next child into slot i.
     */
    public void deleteDocumentObject(String name, long id) {
        int i = 0;
        while(i < mChildren.size()){
            DocumentObject documentObject = mChildren.get(i);
            if(documentObject.getId() == id && documentObject.getName().equals(name)) {
                mChildren.remove(i);
            } else {
                i ++;
            }
        }
    }

    public void deleteDocumentObject(long id) {
        int i = 0;
        while(i < mChildren.size()){
            DocumentObject documentObject = mChildren.get(i);
            if(documentObject.getId() == id) {
                mChildren.remove(i);
            } else {
                i ++;
            }
        }
    }

	public DocumentObject findDocumentObject(String name) {
		return findDocumentObject(name, -1);
	}
	
	// reset things back to step 0
	public void reset() {
		mChildren.clear();
	}

	/**
	 * Closing the ObjectOutputStream also closes os, so os cannot be written to afterwards.
	 */
	public void write(OutputStream os) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(os);
		oos.writeObject(this);
		oos.flush();
		oos.close();
	}

	/**
	 * Closes the stream, so it can be read only once. The caller casts the returned root to the
	 * subclass that was written.
	 */
	public static DocumentObject read(InputStream is) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(is);
		DocumentObject documentObject = (DocumentObject)ois.readObject();
		ois.close();
		is.close();
		
		return documentObject;
	}

	public boolean saveToFile(Context context, String fileName) {
        // Set before writing, so the saved copy carries the new timestamp. It stays set even when
        // the write fails.
        mCacheTimestamp = System.currentTimeMillis();
		boolean success = true;
		
		try {
			FileOutputStream fileOutput = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fileOutput);
	        	// The object is written directly into oos, so the file holds a single serialization
	        	// stream that read() can load.
	        	oos.writeObject(this);
				oos.flush();
				oos.close();
			} finally {
				fileOutput.close();
			}

			final String TAG = "DocumentObject";
			Log.d(TAG, "file save successfuly - " + fileName);
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	public boolean restoreFromFile(Context context, String fileName) {
		boolean success = false;
		return success;
	}

    /**
     * A timestamp of 0 means never saved, and that is never fresh. For example, with a save at
     * 1000 ms and an expiration of 500, the data stays fresh until now reaches 1500.
     */
    public boolean hasFreshCacheData(long expirationInMilliseconds){
        long now = System.currentTimeMillis();

        return (mCacheTimestamp != 0) && ((now - mCacheTimestamp) < expirationInMilliseconds);
    }

	/**
	 * super.clone copies fields only, so the copy shares mChildren with this node, and changes to
	 * one's children show in the other.
	 */
	@Override
	public Object clone() {

		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}

	}
}
