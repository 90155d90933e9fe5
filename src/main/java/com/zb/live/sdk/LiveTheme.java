/*
 * Colour theme the SDK container and its page are shown in.
 */
package com.zb.live.sdk;

public enum LiveTheme {
    LIGHT,
    DARK
}
