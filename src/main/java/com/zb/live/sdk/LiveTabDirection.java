/*
 * Direction of a host tab switch the SDK page asks for.
 */
package com.zb.live.sdk;

public enum LiveTabDirection {
    NEXT,
    PREVIOUS
}
