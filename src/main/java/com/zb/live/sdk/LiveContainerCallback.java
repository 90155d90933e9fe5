/*
 * What the SDK container tells its host: secondary pages entered and left, a close request, the
 * container's mode and page level, and a host tab switch the page asks for.
 */
package com.zb.live.sdk;

import livesdk.PageLevel;

public interface LiveContainerCallback {
    void willEnterSecondary();

    void didEnterSecondary();

    void willExitSecondary();

    void didExitSecondary();

    void onRequestClose();

    void onModeChanged(String mode);

    void onPageLevelChanged(PageLevel level);

    void onHostTabSwitchRequested(LiveTabDirection direction);
}
