/*
 * Holds a title, subtitle and selected flag for one list entry; the strings start null and the
 * flag false until set, and the setters accept any value.
 */
package com.sellalin.playboytvchat.model;

public class ListItem {

    private boolean selected;
    private String title, subtitle;
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getSubtitle() {
        return subtitle;
    }
    
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
