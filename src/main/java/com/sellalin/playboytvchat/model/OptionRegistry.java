/*
 * Keeps a process-wide list of Option objects in one lazily created instance, looked up by name
 * without regard to case.
 */
package com.sellalin.playboytvchat.model;

import java.util.ArrayList;
import java.util.List;

public class OptionRegistry {
    
    private static OptionRegistry instance = null;
    
    List<Option> options = new ArrayList<Option>();
    
    private OptionRegistry() { }
    
    public static OptionRegistry getInstance() {
        if (instance == null) {
            instance = new OptionRegistry();
        }
        return instance;
    }
    
    public void addOption(Option option) {
        options.add(option);
    }
    
    /**
     * Returns the first match in insertion order, or null; a stored Option whose name is null
     * makes this throw NullPointerException.
     */
    public Option findOption(String optionName) {
        for (Option option : options) {
            if (option.getName().equalsIgnoreCase(optionName)) {
                return option;
            }
        }
        return null;
    }
    
    /**
     * The next getInstance builds a fresh, empty registry, while references already held still
     * point at the old one and its options.
     */
    public static void resetInstance() {
        instance = null;
    }
}
