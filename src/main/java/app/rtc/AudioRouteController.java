/*
 * Switches audio output through injected callbacks that return a status code, and reports each
 * attempt through the diagnostic callback. The applying flag governs behaviour. While it is clear,
 * setSpeakerphone only remembers the choice. enableSpeakerphone sets the flag and applies the
 * remembered choice. reset and restoreDefaultRoute clear the flag. restoreDefaultRoute and
 * setSpeakerphone throw on a negative code, whereas enableSpeakerphone only reports exceptions.
 */
package app.rtc;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class AudioRouteController {

    @NotNull
    public final Function1<? super Boolean, Integer> setCurrentCallback;

    @NotNull
    public final Function1<? super Boolean, Integer> setDefaultCallback;

    @NotNull
    public final Function2<? super String, ? super Map<String, ?>, Unit> diagnosticCallback;

    public boolean applying;

    /**
     * The remembered speaker choice, true by default. enableSpeakerphone and restoreDefaultRoute
     * apply it.
     */
    public boolean speakerphoneEnabled;

    public AudioRouteController(@NotNull Function1<? super Boolean, Integer> setDefault, @NotNull Function1<? super Boolean, Integer> setCurrent, @NotNull Function2<? super String, ? super Map<String, ?>, Unit> diagnostic) {
        Intrinsics.checkNotNullParameter(setDefault, "setDefault");
        Intrinsics.checkNotNullParameter(setCurrent, "setCurrent");
        Intrinsics.checkNotNullParameter(diagnostic, "diagnostic");
        this.setDefaultCallback = setDefault;
        this.setCurrentCallback = setCurrent;
        this.diagnosticCallback = diagnostic;
        this.speakerphoneEnabled = true;
    }

    /**
     * Invokes the chosen callback, then reports the method name, speaker value, returned code and
     * the applying flag as joined. The code is returned without being checked.
     */
    public final int applyRoute(String method, boolean speaker, Function1<? super Boolean, Integer> setCall) {
        final int intCode = setCall.invoke(speaker).intValue();

        diagnosticCallback.invoke("audio_route", MapsKt.mapOf(TuplesKt.to("method", method), TuplesKt.to("speaker", speaker), TuplesKt.to("code", intCode), TuplesKt.to("joined", applying)));
        return intCode;
    }

    public final void checkResult(int code) {
        // Negative codes fail; zero and positive codes pass. The exception message includes the
        // code.
        if (code < 0) {
            throw new IllegalStateException("\u5207\u6362\u97f3\u9891\u8f93\u51fa\u5931\u8d25\uff08" + code + "\uff09");
        }
    }

    public final void enableSpeakerphone() {
        // A repeat call while the flag is set does nothing, so the route is applied once until
        // reset or restoreDefaultRoute clears the flag.
        if (applying) {
            return;
        }
        applying = true;
        try {
            applyRoute("setEnableSpeakerphone", this.speakerphoneEnabled, this.setCurrentCallback);
        } catch (Exception e) {
            this.diagnosticCallback.invoke("audio_route_exception", MapsKt.mapOf(TuplesKt.to("speaker", this.speakerphoneEnabled), TuplesKt.to("message", e.getMessage()), TuplesKt.to("exception", e.getClass().getName())));
        }
    }

    public final void reset() {
        applying = false;
    }

    public final void restoreDefaultRoute() {
        // Cleared before the call, so the diagnostic always reports joined as false.
        applying = false;
        checkResult(applyRoute("setDefaultAudioRoutetoSpeakerphone", this.speakerphoneEnabled, this.setDefaultCallback));
    }

    public final void setSpeakerphone(boolean enabled) {
        if (applying) {
            checkResult(applyRoute("setEnableSpeakerphone", enabled, this.setCurrentCallback));
        }
        this.speakerphoneEnabled = enabled;
    }
}
