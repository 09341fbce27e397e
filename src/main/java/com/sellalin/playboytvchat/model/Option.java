/*
 * A named option holding string values in insertion order, with helpers that read the first or
 * last value as an int.
 */
package com.sellalin.playboytvchat.model;

import java.util.ArrayList;
import java.util.List;

public class Option {
    
    String name;
    List<String> values = new ArrayList<String>();

    public void addValue(String value) {
        values.add(value);
    }
    
    public List<String> getValues() {
        return values;
    }
    
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Any failure yields 0, whether the value is not a number or the list is empty and index 0
     * throws. Example: values "5" and "x" give 5 here.
     */
    public int getFirstIntValue() {
        try {
            return Integer.parseInt(values.get(0));
        }
        catch (NumberFormatException nfe) {
            return 0;
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * An empty list makes the index -1, which throws and returns 0; values "5" and "x" give 0
     * here, since "x" is not a number.
     */
    public int getLastIntValue() {
        try {
            int len = values.size();
            return Integer.parseInt(values.get(len -1));
        }
        catch (NumberFormatException nfe) {
            return 0;
        }
        catch (Exception ex) {
            return 0;
        }
    }
}
