/*
 * Gives a typed view of a DocumentObject's children. Children go in through addDocument, and
 * getList and findDocument cast them back to T.
 */
package com.sellalin.common.dom;

import java.util.ArrayList;
import java.util.List;

public class DocumentCollection<T extends DocumentObject> extends DocumentObject {

    private static final long serialVersionUID = 1L;

    public DocumentCollection(String name) {
        super(name);
    }

    public void addDocument(T category) {
        addChild(category);
    }

    /**
     * Builds a new list on each call, so changing the result leaves the children as they are. The
     * cast assumes every child is a T.
     */
    public List<T> getList() {
        List<T> list = new ArrayList<T>();
        for (DocumentObject documentObject : getChildren()) {
            @SuppressWarnings("unchecked")
            T t = (T) documentObject;
            list.add(t);
        }
        return list;
    }

    /**
     * Returns the first child whose id matches, or null when none does.
     */
    public T findDocument(long documentId) {
        for (DocumentObject documentObject : getChildren()) {
            if(documentObject.getId() == documentId) {
                @SuppressWarnings("unchecked")
                T t = (T) documentObject;
                return t;
            }
        }
        return null;
    }

}
