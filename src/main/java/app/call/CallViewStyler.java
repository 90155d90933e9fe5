/*
 * Sets the visibility, opacity and background of the call screen views from a state JSON. Only an
 * active, non-ending video call shows video views, and voice calls always hide both.
 */
package app.call;

import android.graphics.Color;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public abstract class CallViewStyler {
    public static final void applyCallLayout(View root, View remote, View local, JSONObject state) {
        Intrinsics.checkNotNullParameter(root, "root");
        Intrinsics.checkNotNullParameter(remote, "remote");
        Intrinsics.checkNotNullParameter(local, "local");
        Intrinsics.checkNotNullParameter(state, "state");
        boolean video = Intrinsics.areEqual(state.optString("kind"), "video");
        boolean active = video && Intrinsics.areEqual(state.optString("phase"), "active") && !state.optBoolean("ending");
        // A missing camera key counts as on, so the local preview shows by default in an active
        // video call.
        local.setVisibility((active && state.optBoolean("camera", true)) ? View.VISIBLE : View.GONE);
        boolean peerOff = active && state.optBoolean("peerCameraOff");
        // The remote view is hidden with alpha rather than visibility, and it shows only when the
        // peer is present with camera on.
        remote.setAlpha((active && !peerOff && state.optBoolean("peerPresent")) ? 1.0F : 0.0F);
        // Black only when the peer has turned the camera off during an active video call.
        // Otherwise the dark blue-grey colour is used.
        root.setBackgroundColor(peerOff ? Color.BLACK : Color.rgb(5, 12, 25));
    }
}
