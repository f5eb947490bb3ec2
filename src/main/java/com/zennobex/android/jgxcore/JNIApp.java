/*
 * Wraps a Properties object so that platform code reads game settings by name, getting null for
 * any name it lacks.
 */
package com.zennobex.android.jgxcore;

import java.util.Properties;

// 游戏的设置, 由游戏交给各平台
public class JNIApp {

    private Properties mProperties;

    public JNIApp(Properties properties) {
        this.mProperties = properties;
    }

    // 返回设置的值, 没有则为 null
    public String getProperty(String name) {
        return this.mProperties.getProperty(name);
    }
}
