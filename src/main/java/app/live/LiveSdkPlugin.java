/*
 * Bridges a Flutter app to the native live SDK. Dart calls arrive on a method channel, and the
 * SDK's container callbacks go back over the same channel, each tagged with the current container
 * token. A container session is either embedded or full-screen. In the embedded case, prepareView
 * reserves a token and the platform view factory then builds a ContainerView that hosts the SDK
 * fragment inside a HostFragment. In the full-screen case, an open call's result stays pending
 * until the SDK's container activity is destroyed. initialize must succeed before any call that
 * needs the config, and only one container token is held at a time.
 */
package app.live;

import livesdk.PageLevel;
import livesdk.PageType;
import livesdk.SecondaryPresentation;
import livesdk.TabPlacement;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveContainerActivity;
import com.zb.live.sdk.LiveContainerCallback;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTabDirection;
import com.zb.live.sdk.LiveTheme;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.StandardMessageCodec;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel calls, activity lifecycle callbacks and posted main-looper tasks all mutate the fields
 * below. Each handler therefore re-checks tokens and nulls before acting rather than assuming an
 * earlier step still holds.
 */
public final class LiveSdkPlugin
        implements
        FlutterPlugin,
        ActivityAware,
        MethodCallHandler,
        LiveContainerCallback,
        Application.ActivityLifecycleCallbacks {

    /**
     * Runs deferred work on the main looper: stale-fragment cleanup after an activity change, the
     * reset after the container activity is destroyed, and the 100 ms recharge polling.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private MethodChannel channel;
    /**
     * Created by initialize with the channel and an auth generation. It is reused when the same
     * generation arrives again, and cancelAll is called on it whenever a container session ends.
     */
    private LoginAssertionClient session;
    private Activity activity;
    private Application application;
    private ContainerView container;
    /**
     * Set by prepareView and cleared by the first matching createView, so one prepare yields at
     * most one real container view; any later view for that token stays empty.
     */
    private Long viewToken;
    /**
     * Token of the session that owns the plugin. While non-null it blocks prepareView and new
     * opens, and sendEvent stamps it on every event; while null, events are dropped.
     */
    private Long containerToken;
    /**
     * Recorded only while a full-screen open is pending. findWebView searches this activity's
     * content first.
     */
    private Activity containerActivity;
    /**
     * Result of a full-screen open call, left unanswered until resetContainer completes it. While
     * non-null, disposeView is ignored.
     */
    private Result pendingResult;
    /**
     * Last theme passed to initialize. themeFromArgs falls back to it when a call carries no
     * theme.
     */
    private LiveTheme theme = LiveTheme.LIGHT;
    /**
     * Null until initialize succeeds; ensureInitialized treats it as the readiness flag.
     */
    private LiveConfig config;

    /**
     * Platform view for one embedded container: a FrameLayout whose SDK fragment is built lazily
     * once the frame is in a window. The fragment can be detached and rebuilt across configuration
     * changes, and hidden or shown without being rebuilt.
     */
    private final class ContainerView implements PlatformView {
        private final FrameLayout frame;
        private final long token;
        /**
         * Creation params, kept so that every rebuild reads page, embedMode, theme and
         * secondaryPresentation again; the openRecharge path also reads secondaryPresentation from
         * here.
         */
        private final Map args;
        private FragmentManager childFragmentManager;
        private Fragment fragment;
        private HostFragment hostFragment;
        /**
         * Desired visibility. It is stored even when no fragment exists yet, so the next
         * attachFragment starts the fragment hidden or shown accordingly.
         */
        private boolean active;
        /**
         * Once set, attachFragment, relayout and dispose all do nothing.
         */
        private boolean disposed;

        ContainerView(Map args) {
            this.args = args;
            // createView constructs this only after checking that token is non-null, so the
            // unboxing into long never meets null here.
            token = getLong(args, "token");
            active = getBoolean(args, "active", true);
            // Needs a current activity; requireActivity throws no_activity when none is attached.
            frame = new FrameLayout(requireActivity());
            frame.setId(View.generateViewId());
            frame.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                            // Posted so it runs after attachment completes. The guards in
                            // attachFragment make repeated calls harmless.
                            frame.post(() -> attachFragment());
                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                        }
                    });
            // Re-measure the frame whenever its size changes so the hosted fragment follows.
            frame.addOnLayoutChangeListener((v, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                        // Only width or height changes count. Moving from left 0 to left 10 with
                        // the width unchanged at 300 does not trigger a relayout.
                        if (right - left != oldRight - oldLeft ||
                                bottom - top != oldBottom - oldTop) {
                            // Posted so the re-measure runs after the current layout pass instead
                            // of inside it.
                            frame.post(this::relayout);
                        }
                    });
        }

        /**
         * Returns early unless the view is not disposed, has no fragment yet, is attached to a
         * window, and the current activity is a FragmentActivity. A fresh frame is not yet in a
         * window, so the direct call from createView normally stops here, and the real build comes
         * from the attach listener or from onReattachedToActivityForConfigChanges.
         */
        void attachFragment() {
            if (disposed || fragment != null || !frame.isAttachedToWindow() ||
                    !(activity instanceof FragmentActivity)) {
                return;
            }
            FragmentManager manager = ((FragmentActivity) activity)
                    .getSupportFragmentManager();
            try {
                hostFragment = new HostFragment();
                // The host is added without a container id, under a tag per token. commitNow
                // creates its view synchronously, so requireView below does not fail for lack of a
                // view.
                manager.beginTransaction()
                        .add(hostFragment, "zb_flutter_" + token)
                        .commitNow();
                // With no container id, the host's view is placed into the frame by hand and fills
                // it.
                frame.addView(
                        hostFragment.requireView(),
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                childFragmentManager = hostFragment.getChildFragmentManager();
                // Only the exact strings "embedded" and "fullScreen" change the presentation; a
                // missing value or any other string, such as "sheet", keeps AUTOMATIC.
                SecondaryPresentation presentation = SecondaryPresentation.AUTOMATIC;
                if ("embedded".equals(getString(args, "secondaryPresentation", ""))) {
                    presentation = SecondaryPresentation.EMBEDDED;
                }
                if ("fullScreen".equals(getString(args, "secondaryPresentation", ""))) {
                    presentation = SecondaryPresentation.FULL_SCREEN;
                }
                // page "recharge" selects RECHARGE and anything else HOME; embedMode "topTabs"
                // selects TOP_TABS and anything else BOTTOM_TABS.
                fragment = LiveSDK.createFragment(
                        themeFromArgs(args),
                        "recharge".equals(getString(args, "page", "")) ? PageType.RECHARGE : PageType.HOME,
                        "topTabs".equals(getString(args, "embedMode", "")) ? TabPlacement.TOP_TABS
                                : TabPlacement.BOTTOM_TABS,
                        presentation);
                // The SDK fragment goes into the host's view by its generated id, which is why
                // HostFragment gives that view an id.
                FragmentTransaction transaction = childFragmentManager.beginTransaction()
                        .add(hostFragment.requireView().getId(), fragment, "business");
                // A container created with active false is built hidden, so it never shows before
                // Dart activates it.
                if (!active) {
                    transaction.hide(fragment);
                }
                transaction.commitNow();
                frame.requestLayout();
            } catch (Exception ignored) {
                try {
                    // Undoes partial work and clears fragment, so a later attachFragment can try
                    // again from scratch.
                    detachFragment();
                } catch (Exception cleanupFailed) {
                    // Cleanup is best effort; the error is reported below.
                }
                Map error = new HashMap();
                error.put("code", "native_view_error");
                error.put("message", "Unable to attach native SDK container");
                // Reaches Dart only while the channel and a container token exist, because
                // sendEvent drops events otherwise.
                sendEvent("viewError", error);
            }
        }

        /**
         * Removing the host fragment takes the SDK child with it. Clearing fragment is what lets
         * attachFragment rebuild after a configuration change.
         */
        void detachFragment() {
            if (hostFragment != null && hostFragment.isAdded()) {
                FragmentManager hostManager = hostFragment.getParentFragmentManager();
                // Committing after state is saved would throw, so the removal is skipped. The
                // references and child views are still dropped, and removeStaleFragments later
                // removes any host left behind.
                if (!hostManager.isStateSaved()) {
                    hostManager.beginTransaction().remove(hostFragment).commit();
                }
            }
            hostFragment = null;
            fragment = null;
            childFragmentManager = null;
            frame.removeAllViews();
        }

        @Override
        public View getView() {
            return frame;
        }

        @Override
        public void dispose() {
            if (disposed) {
                return;
            }
            disposed = true;
            detachFragment();
            // Plugin fields are cleared only while they still point at this view, so disposing an
            // old view never wipes a newer session. For example, token 5 disposed while
            // containerToken is 6 leaves both fields untouched.
            if (container == this) {
                container = null;
            }
            if (Long.valueOf(token).equals(containerToken)) {
                containerToken = null;
                viewToken = null;
                if (session != null) {
                    // Ending the embedded session cancels the session's outstanding work.
                    session.cancelAll();
                }
            }
        }

        private void relayout() {
            if (!disposed) {
                // Measures at the frame's current exact size and lays it out at its current
                // bounds, forcing the hosted views through a fresh measure and layout.
                frame.measure(
                        View.MeasureSpec.makeMeasureSpec(
                                frame.getWidth(),
                                View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(
                                frame.getHeight(),
                                View.MeasureSpec.EXACTLY));
                frame.layout(
                        frame.getLeft(),
                        frame.getTop(),
                        frame.getRight(),
                        frame.getBottom());
            }
        }

        void setActive(boolean active) {
            this.active = active;
            // The flag is already stored, so skipping here (no fragment yet, or state saved) is
            // recovered by the hide check in attachFragment.
            if (disposed || fragment == null || childFragmentManager == null ||
                    childFragmentManager.isStateSaved()) {
                return;
            }
            FragmentTransaction transaction = childFragmentManager
                    .beginTransaction();
            if (active) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
            transaction.commit();
        }
    }

    /**
     * Public, static and no-arg, so the fragment manager can re-create it on restore. onCreate
     * then empties the restored instance.
     */
    public static final class HostFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Restored SDK fragments are replaced by empty placeholders and then removed.
            getChildFragmentManager().setFragmentFactory(new FragmentFactory() {
                // Any class whose name starts with the SDK's package prefix becomes a plain
                // Fragment, so SDK fragments are never rebuilt from saved state.
                @Override
                public Fragment instantiate(
                        ClassLoader classLoader, String className) {
                    if (className.startsWith("com.zb.live.")) {
                        return new Fragment();
                    }
                    return super.instantiate(classLoader, className);
                }
            });
            // Child fragments are restored inside super.onCreate, so the factory must be installed
            // first to take effect.
            super.onCreate(savedInstanceState);
            FragmentTransaction transaction = getChildFragmentManager()
                    .beginTransaction();
            // Every restored child is removed, so a re-created host is always empty.
            // removeStaleFragments later removes the host itself unless it belongs to the current
            // container.
            for (Fragment child : getChildFragmentManager().getFragments()) {
                transaction.remove(child);
            }
            transaction.commit();
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = new FrameLayout(requireContext());
            // The SDK fragment is added by this id, so it must be set.
            view.setId(View.generateViewId());
            // Disables view state saving, so nothing is restored into the container on recreation.
            view.setSaveEnabled(false);
            return view;
        }
    }

    /**
     * SDK container callbacks are forwarded to Dart as events named after the callback, with the
     * current token added by sendEvent.
     */
    @Override
    public void didEnterSecondary() {
        emitSimple("didEnterSecondary");
    }

    @Override
    public void didExitSecondary() {
        emitSimple("didExitSecondary");
    }

    @Override
    public void willEnterSecondary() {
        emitSimple("willEnterSecondary");
    }

    @Override
    public void willExitSecondary() {
        emitSimple("willExitSecondary");
    }

    @Override
    public void onRequestClose() {
        emitSimple("onRequestClose");
    }

    @Override
    public void onModeChanged(String mode) {
        emitSingle("onModeChanged", "mode", mode);
    }

    @Override
    public void onPageLevelChanged(PageLevel level) {
        // Every level other than SECONDARY is reported as "primary".
        emitSingle(
                "onPageLevelChanged",
                "level",
                level == PageLevel.SECONDARY ? "secondary" : "primary");
    }

    @Override
    public void onHostTabSwitchRequested(LiveTabDirection direction) {
        // NEXT maps to "next" and every other direction to "previous".
        emitSingle(
                "onHostTabSwitchRequested",
                "direction",
                direction == LiveTabDirection.NEXT ? "next" : "previous");
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        // Assumes the application context is an Application; the lifecycle callbacks rely on it.
        application = (Application) context;
        // Lifecycle callbacks let the plugin notice the SDK's full-screen container activity being
        // created and destroyed.
        application.registerActivityLifecycleCallbacks(this);
        channel = new MethodChannel(
                binding.getBinaryMessenger(),
                "zb_live_sdk/business");
        channel.setMethodCallHandler(this);
        // Dart creates embedded containers with this view type; creation params decode through
        // StandardMessageCodec and are treated as a Map.
        binding.getPlatformViewRegistry().registerViewFactory(
                "zb_live_sdk/container",
                new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                    @Override
                    public PlatformView create(Context context, int id, Object args) {
                        return createView((Map) args);
                    }
                });
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The embedded view is disposed and the full-screen activity finished before the reset.
        // resetContainer then fails any pending open with engine_detached and nulls
        // containerActivity, so the later destroy callback finds nothing to reset.
        if (container != null) {
            container.dispose();
        }
        if (containerActivity != null) {
            containerActivity.finish();
        }
        resetContainer("engine_detached");
        LiveSDK.setContainerCallback(null);
        application.unregisterActivityLifecycleCallbacks(this);
        if (session != null) {
            session.close();
        }
        channel.setMethodCallHandler(null);
        channel = null;
        activity = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Schedules removal of HostFragments the new activity may have restored from an earlier
        // instance.
        syncActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the fragments go; the ContainerView and its token survive, so reattachment can
        // rebuild into the same frame.
        if (container != null) {
            container.detachFragment();
        }
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        syncActivity();
        // activity is set again by now, so the FragmentActivity check in attachFragment can pass.
        if (container != null) {
            container.attachFragment();
        }
    }

    @Override
    public void onDetachedFromActivity() {
        // dispose also clears container and containerToken while they still belong to this view.
        if (container != null) {
            container.dispose();
        }
        activity = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Non-map arguments become an empty map, so every lookup falls back to its default or
        // null.
        Map args = call.arguments instanceof Map ? (Map) call.arguments : new HashMap();
        Long token = getLong(args, "token");
        try {
            switch (call.method) {
                case "initialize":
                    Long authGeneration = getLong(args, "authGeneration");
                    if (authGeneration == null) {
                        throw new IllegalArgumentException("Missing authentication generation");
                    }
                    // The same generation counts as a re-initialize: the existing session and
                    // config are reused. For example, a session at generation 3 with
                    // authGeneration 3 reuses both, while 4 builds new ones.
                    boolean replacingSession = session != null && session.authGeneration == authGeneration.longValue();
                    // A new generation is refused while any container is open and is reported with
                    // code container_open.
                    if (containerToken != null && !replacingSession) {
                        throw new IllegalStateException("container_open");
                    }

                    LoginAssertionClient nextSession = replacingSession
                            ? session
                            : new LoginAssertionClient(channel, authGeneration);
                    LiveConfig nextConfig = replacingSession ? config
                            : new LiveConfig(
                                    getString(args, "appId", ""),
                                    getString(args, "hostUid", ""),
                                    "",
                                    getBoolean(args, "debuggable", false),
                                    null,
                                    nextSession,
                                    getString(args, "loginOrigin", ""));
                    // The theme is updated even when the config is reused.
                    theme = themeFromArgs(args);
                    // The SDK gets the new config before the old session is closed, so the close
                    // happens only after the switch has succeeded.
                    LiveSDK.initialize(context, nextConfig, theme);
                    LiveSDK.setContainerCallback(this);
                    if (!replacingSession && session != null) {
                        session.close();
                    }
                    session = nextSession;
                    config = nextConfig;
                    result.success(null);
                    break;

                case "prepareView":
                    ensureInitialized();
                    if (containerToken != null) {
                        throw new IllegalStateException("container_open");
                    }
                    // Answered directly with its own error code instead of going through the
                    // shared catch.
                    if (!(requireActivity() instanceof FragmentActivity)) {
                        result.error(
                                "fragment_activity_required",
                                "LiveSdkView requires MainActivity to extend FlutterFragmentActivity",
                                null);
                        break;
                    }
                    if (token == null) {
                        throw new IllegalArgumentException("Missing view token");
                    }
                    // Both tokens are set, so createView recognises the prepared view and the
                    // token owns the session from now on.
                    viewToken = token;
                    containerToken = token;
                    result.success(null);
                    break;

                case "disposeView":
                    // A dispose for another token, or one arriving during a full-screen open, is
                    // ignored but still answered with success.
                    if (token != null && token.equals(containerToken) &&
                            pendingResult == null) {
                        if (container != null) {
                            container.dispose();
                        }
                        container = null;
                        viewToken = null;
                        containerToken = null;
                        if (session != null) {
                            // Ending the embedded session cancels the session's outstanding work.
                            session.cancelAll();
                        }
                    }
                    result.success(null);
                    break;

                case "setViewActive":
                    // Ignored unless the token owns a live embedded container.
                    if (token != null && token.equals(containerToken) &&
                            container != null) {
                        container.setActive(getBoolean(args, "active", true));
                    }
                    result.success(null);
                    break;

                case "open":
                case "openBottomTabs":
                case "openRecharge":
                    ensureInitialized();
                    Activity current = requireActivity();
                    // With a session already open, only openRecharge from the owning token does
                    // anything; every other call succeeds without effect.
                    if (containerToken != null) {
                        if ("openRecharge".equals(call.method) &&
                                containerToken.equals(token)) {
                            // During a full-screen session, recharge is reached by navigating
                            // inside its web view, retried for up to 10 000 ms.
                            if (pendingResult != null) {
                                rechargeWhenReady(
                                        token,
                                        result,
                                        SystemClock.uptimeMillis() + 10_000L);
                                break;
                            }
                            // An embedded container with embedded secondary presentation navigates
                            // in place the same way instead of opening a new SDK screen.
                            if (container != null &&
                                    "embedded".equals(getString(
                                            container.args,
                                            "secondaryPresentation",
                                            ""))) {
                                rechargeWhenReady(
                                        token,
                                        result,
                                        SystemClock.uptimeMillis() + 10_000L);
                                break;
                            }
                            LiveSDK.openRecharge(current, themeFromArgs(args));
                        }
                        result.success(null);
                        break;
                    }
                    if (token == null) {
                        throw new IllegalArgumentException("Missing container token");
                    }
                    // The token and result are claimed before the SDK opens, so any events emitted
                    // during the open already carry the token.
                    containerToken = token;
                    // Left unanswered here: resetContainer completes it when the container
                    // activity is destroyed, or fails it when the engine detaches.
                    pendingResult = result;
                    try {
                        if ("open".equals(call.method)) {
                            LiveSDK.open(current, themeFromArgs(args));
                        } else if ("openBottomTabs".equals(call.method)) {
                            LiveSDK.openBottomTabs(current, themeFromArgs(args));
                        } else {
                            LiveSDK.openRecharge(current, themeFromArgs(args));
                        }
                    } catch (Exception error) {
                        containerToken = null;
                        pendingResult = null;
                        throw error;
                    }
                    break;

                case "close":
                    if (token != null && token.equals(containerToken)) {
                        LiveSDK.close();
                    }
                    result.success(null);
                    break;

                case "handleBack":
                    // Short-circuit: LiveSDK.handleBack runs only when the token owns the session;
                    // otherwise the answer is false.
                    result.success(token != null && token.equals(containerToken)
                            && LiveSDK.handleBack());
                    break;

                case "inspectContainer":
                    // Needs no initialize. It reports state from the embedded view, the
                    // full-screen activity and the web view found in whichever is current.
                    Map inspection = new HashMap();
                    ContainerView inspected = container;
                    boolean attached = inspected != null &&
                            inspected.fragment != null &&
                            inspected.fragment.isAdded() &&
                            inspected.fragment.getView() != null;
                    inspection.put("attached", attached);
                    inspection.put("active", inspected != null && inspected.active);
                    inspection.put("fullscreen", containerActivity != null);
                    inspection.put("token", containerToken);
                    WebView inspectedWebView = findWebView();
                    // Ready only when a non-blank URL has finished loading, which is the same test
                    // rechargeWhenReady uses.
                    inspection.put(
                            "documentReady",
                            inspectedWebView != null &&
                                    inspectedWebView.getUrl() != null &&
                                    !"about:blank".equals(inspectedWebView.getUrl()) &&
                                    inspectedWebView.getProgress() == 100);
                    String url = inspectedWebView == null ? null
                            : inspectedWebView.getUrl();
                    // The page is the hash path without its query, for example a URL ending
                    // "#/recharge?x=1" gives "/recharge". A URL without "#" gives "".
                    inspection.put(
                            "page",
                            url != null && url.contains("#")
                                    ? url.substring(url.indexOf('#') + 1)
                                            .split("\\?")[0]
                                    : "");
                    result.success(inspection);
                    break;

                case "getWalletBalance":
                    ensureInitialized();
                    // Answered from the SDK callback. status and message are ignored, and a null
                    // balance reports 0 for both amounts.
                    LiveSDK.getWalletBalance(
                            (status, message, balance) -> {
                                Map statement = new HashMap();
                                statement.put(
                                        "diamond",
                                        balance == null ? 0L : balance.getDiamond());
                                statement.put(
                                        "diamondDebt",
                                        balance == null ? 0L : balance.getDiamondDebt());
                                result.success(statement);
                            });
                    break;

                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception error) {
            // IllegalStateException messages such as container_open, not_initialized and
            // no_activity become the error code; every other exception maps to native_error.
            String code = error instanceof IllegalStateException
                    ? error.getMessage()
                    : "native_error";
            result.error(code,
                    "Native SDK operation failed: " + call.method, null);
        }
    }

    private PlatformView createView(Map params) {
        Long token = getLong(params, "token");
        // A view is real only when its token matches both viewToken and containerToken. A second
        // view for the same token after a successful creation, or one for a disposed session, gets
        // an empty placeholder.
        if (token == null || !token.equals(viewToken) ||
                !token.equals(containerToken)) {
            // Views that were not prepared for the current token stay empty.
            FrameLayout stale = new FrameLayout(context);
            return new PlatformView() {
                @Override
                public View getView() {
                    return stale;
                }

                @Override
                public void dispose() {
                }
            };
        }
        // Clearing viewToken makes the prepared token single-use for view creation.
        viewToken = null;
        container = new ContainerView(params);
        container.attachFragment();
        return container;
    }

    private void ensureInitialized() {
        if (config == null) {
            throw new IllegalStateException("not_initialized");
        }
    }

    private Activity requireActivity() {
        if (activity == null) {
            throw new IllegalStateException("no_activity");
        }
        return activity;
    }

    /**
     * An explicit theme wins, and anything but "dark" means LIGHT. Without a theme key the stored
     * theme decides: with DARK stored, no key gives DARK, while "system" gives LIGHT.
     */
    private LiveTheme themeFromArgs(Map args) {
        return "dark".equals(
                getString(
                        args,
                        "theme",
                        theme == LiveTheme.DARK
                                ? "dark"
                                : "light"))
                ? LiveTheme.DARK
                : LiveTheme.LIGHT;
    }

    /**
     * The static helpers below read typed values from a call's or a view's arguments.
     */
    private static boolean getBoolean(
            Map args,
            String key,
            boolean fallback) {
        return readBoolean(args, key, fallback);
    }

    private static Long getLong(Map args, String key) {
        return readLong(args, key);
    }

    private static String getString(
            Map args,
            String key,
            String fallback) {
        return readString(args, key, fallback);
    }

    private void emitSingle(String method, String key, String value) {
        Map arguments = new HashMap();
        arguments.put(key, value);
        sendEvent(method, arguments);
    }

    private void emitSimple(String method) {
        sendEvent(method, new HashMap());
    }

    /**
     * Copies the arguments and adds the token, so onPageLevelChanged(SECONDARY) with token 7 sends
     * {level: "secondary", token: 7}.
     */
    private void sendEvent(String method, Map args) {
        if (channel != null && containerToken != null) {
            Map event = new HashMap(args);
            event.put("token", containerToken);
            channel.invokeMethod(method, event);
        }
    }

    private static boolean readBoolean(
            Map args,
            String key,
            boolean fallback) {
        // Readers accept only the matching runtime type: an Integer 7 reads as 7L, while the
        // string "7" gives null or the fallback.
        Object value = args.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    private static Long readLong(Map args, String key) {
        Object value = args.get(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    private static String readString(
            Map args,
            String key,
            String fallback) {
        Object value = args.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Remember the full-screen container activity opened by a pending open call.
        if (pendingResult != null && containerActivity == null &&
                activity instanceof LiveContainerActivity) {
            containerActivity = activity;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == containerActivity) {
            containerActivity = null;
            // A configuration-change destroy keeps the pending open alive. A real destroy posts
            // the reset, which answers the open with success.
            if (!activity.isChangingConfigurations()) {
                mainHandler.post(this::resetAfterDestroy);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    private void syncActivity() {
        // The activity is captured now. The posted task bails out if the activity changed before
        // it ran, or if it is not a FragmentActivity.
        Activity snapshot = activity;
        mainHandler.post(() -> removeStaleFragments(snapshot));
    }

    private void removeStaleFragments(Activity snapshot) {
        if (activity != snapshot || !(snapshot instanceof FragmentActivity)) {
            return;
        }
        FragmentManager manager = ((FragmentActivity) snapshot).getSupportFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        // Removes every HostFragment except the current container's host, such as those restored
        // after activity recreation. Nothing is removed once state is saved.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof HostFragment &&
                    (container == null || fragment != container.hostFragment)) {
                manager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    /**
     * Does nothing without a pending open, so the embedded flow is unaffected. A null errorCode
     * answers success; otherwise the open fails with that code.
     */
    private void resetContainer(String errorCode) {
        Result result = pendingResult;
        if (result == null) {
            return;
        }
        pendingResult = null;
        containerActivity = null;
        containerToken = null;
        if (session != null) {
            session.cancelAll();
        }
        if (errorCode == null) {
            result.success(null);
        } else {
            result.error(errorCode, "Native container detached", null);
        }
    }

    private void resetAfterDestroy() {
        resetContainer(null);
    }

    /**
     * Polls every 100 ms until the web view has finished loading a non-blank URL, then sets the
     * hash to the recharge route. With the 10 000 ms deadline that allows about 100 tries before
     * view_not_ready. A closed or replaced session ends the poll with container_closed.
     */
    private void rechargeWhenReady(
            Long token,
            Result result,
            long deadline) {
        if (!token.equals(containerToken)) {
            result.error("container_closed", "Container was closed", null);
            return;
        }
        WebView webView = findWebView();
        if (webView != null && webView.getUrl() != null &&
                !"about:blank".equals(webView.getUrl()) &&
                webView.getProgress() == 100) {
            webView.evaluateJavascript(
                    "location.hash='#/recharge';",
                    value -> result.success(null));
            return;
        }
        // Poll until the web view has loaded or the deadline passes.
        if (SystemClock.uptimeMillis() < deadline) {
            mainHandler.postDelayed(
                    () -> retryRecharge(token, result, deadline),
                    100L);
            return;
        }
        result.error(
                "view_not_ready",
                "Recharge container is not ready",
                null);
    }

    private void retryRecharge(
            Long token,
            Result result,
            long deadline) {
        rechargeWhenReady(token, result, deadline);
    }

    /**
     * Prefers the full-screen activity's content view, otherwise uses the embedded frame. The web
     * view id is looked up by resource name at runtime, and 0 means no such id.
     */
    private WebView findWebView() {
        View root = containerActivity != null
                ? containerActivity.findViewById(android.R.id.content)
                : container == null ? null : container.frame;
        if (root == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(
                "live_webview", "id", context.getPackageName());
        View candidate = id == 0 ? null : root.findViewById(id);
        return candidate instanceof WebView ? (WebView) candidate : null;
    }
}
