/*
 * Keeps one base URL string in a static field, read and replaced through the single shared
 * instance; null until set.
 */
package com.sellalin.playboytvchat.web;

public final class BaseUrlHolder {
    public static final BaseUrlHolder instance = new BaseUrlHolder();
    private static String baseUrl;

    private BaseUrlHolder() {
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    public final void setBaseUrl(String input) {
        baseUrl = input;
    }
}
