/*
 * Replaces the first plain-text match of pattern. For example, replaceFirst("a-b-c", "-", "+")
 * deletes position 1 and inserts "+", giving "a+b-c". A null replacement only deletes the match,
 * and no match returns source.
 */
package com.sellalin.common.locale;

public class StringUtils {
    public static final String replaceFirst(String source, String pattern, String replacement){
        StringBuffer result = new StringBuffer(source);
        int i = source.indexOf(pattern);
        int j = pattern.length();
        if(i >= 0){
            result.delete(i, j+i);
            if(replacement != null)
                result.insert(i, replacement);
            return result.toString();
        }else{
            return source;
        }
    }
}
