/*
 * Holds two shared integer codes, 222 and 223.
 */
package com.calmera.study.ai.utils;

public interface ParamsCode {
    int FOREGROUND_SERVICE = 222;
    int SYSTEM_ALERT_WINDOW = 223;
}
