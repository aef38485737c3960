/*
 * Supported languages, each holding its key string; only zh exists.
 */
package com.ym.im.entity;

/**
 * 语言
 */
public enum LanguageEnum {
    zh("zh");

    private final String key;

    LanguageEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
