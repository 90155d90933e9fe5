/*
 * The SDK's container. Its view holds the page's WebView (live_webview) over the room video, with
 * the gift animations on top. While its view exists it owns the runtime: it attaches its activity
 * and containers, holds the native feed, binds the bridge emitter and sets the hooks the page's
 * actions reach. The page calls LiveNative.postMessage with {id, action, params}; each call goes,
 * with the page's identity, to one BridgeDispatcher, and its answer ({type: "response", id, code,
 * message, data}) and every event ({type: "event", event, data}) go back to the page through
 * evaluateJavascript as LiveBridge.receive(message).
 */
package com.zb.live.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.account.AccountSession;
import app.bridge.BridgeDispatcher;
import app.bridge.PrepareCallback;
import app.bridge.RoomSessionJoinKt;
import app.bridge.SdkRuntime;
import app.domain.DomainRouter;
import app.log.Logger;
import app.packages.AuthRequest;
import app.packages.PackageRouter;

import com.example.qysqclient.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import live.session.FeedCoordinator;

import livesdk.PageLevel;
import livesdk.PageType;
import livesdk.SecondaryPresentation;
import livesdk.TabPlacement;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveContainerFragment extends Fragment {
    static final String JS_INTERFACE = "LiveNative";
    private static final String TAG = "LiveContainer";
    private static final String ARG_THEME = "theme";
    private static final String ARG_PAGE = "page";
    private static final String ARG_TABS = "tabs";
    private static final String ARG_SECONDARY = "secondary";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BridgeDispatcher dispatcher = new BridgeDispatcher(SdkRuntime.INSTANCE);
    private WebView webView;
    private View rtcContainer;
    /** The loaded page's identity; null until the page is loaded. */
    private volatile AuthRequest page;
    private boolean attached;
    private boolean gestureLocked;
    private boolean panelOpen;
    private boolean secure;
    private String preparedPage;
    private String secondaryPage;
    private String mode;
    /** Room entries the page prepared and has neither cancelled nor submitted. */
    private final Set<String> entries = new HashSet<>();
    /** The shown container this one took the runtime from; it takes it back when this view goes. */
    private LiveContainerFragment covered;

    static LiveContainerFragment newInstance(LiveTheme theme, PageType page, TabPlacement tabs,
            SecondaryPresentation secondary) {
        Bundle args = new Bundle();
        args.putString(ARG_THEME, theme.name());
        args.putString(ARG_PAGE, page.name());
        args.putString(ARG_TABS, tabs.name());
        args.putString(ARG_SECONDARY, secondary.name());
        LiveContainerFragment fragment = new LiveContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.live_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView = view.findViewById(R.id.live_webview);
        rtcContainer = view.findViewById(R.id.live_rtc_container);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PageInterface(), JS_INTERFACE);
        // While the page holds horizontal gestures, the host's pager must not take a swipe.
        webView.setOnTouchListener((v, event) -> {
            if (gestureLocked && event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });
        // A container opened over a shown one (recharge over the embedded page) takes the runtime
        // from it until this view goes.
        LiveContainerFragment shownNow = LiveSDK.shown();
        if (shownNow != null && shownNow != this && shownNow.attached) {
            shownNow.release();
            covered = shownNow;
        }
        if (own()) {
            loadPage();
        }
    }

    /** Claims the runtime, attaches this activity and containers, holds the feed, sets the hooks. */
    private boolean own() {
        View view = requireView();
        SdkRuntime runtime = SdkRuntime.INSTANCE;
        if (!runtime.claimOwner(this)) {
            Logger.warn(TAG, "another container owns the live SDK");
            return false;
        }
        if (!runtime.attachContainer(requireActivity(), (ViewGroup) rtcContainer,
                view.findViewById(R.id.live_gift_container))) {
            runtime.releaseOwner(this);
            return false;
        }
        attached = true;
        LiveSDK.setShown(this);
        runtime.setLiveContainer(new FeedCoordinator(runtime.getRtc(), runtime.getAuth(), runtime.getTokenStore(),
                session -> {
                    RoomSessionJoinKt.requestFeedChat(session);
                    return Unit.INSTANCE;
                },
                roomId -> {
                    runtime.closeRoomIntent(roomId);
                    return Unit.INSTANCE;
                }));
        setHooks(runtime);
        runtime.setBridgeEmitter((event, data) -> {
            toPage(AccountSession.json("type", "event", "event", event, "data", wrap(data)));
            return Unit.INSTANCE;
        });
        return true;
    }

    private void release() {
        attached = false;
        SdkRuntime runtime = SdkRuntime.INSTANCE;
        runtime.detachContainer(requireActivity());
        runtime.releaseOwner(this);
        runtime.setFeedVisibleListener(null);
        runtime.setGestureLockListener(null);
        runtime.setFeedRefreshCallback(null);
        runtime.setRoomEntryHandler(null);
        LiveSDK.clearShown(this);
    }

    @Override
    public void onDestroyView() {
        if (attached) {
            release();
            if (secure) {
                setSecure(false);
            }
            // The covered page loads now if its load came back while this container held the runtime.
            if (covered != null && covered.webView != null && covered.own() && covered.page == null) {
                covered.loadPage();
            }
        }
        covered = null;
        webView.removeJavascriptInterface(JS_INTERFACE);
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }

    /** A back press goes to the page while it shows a panel or a secondary page. */
    boolean handleBack() {
        if (webView == null) {
            return false;
        }
        if (panelOpen || secondaryPage != null) {
            toPage(AccountSession.json("type", "event", "event", "host_back", "data", new JSONObject()));
            return true;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** What the JS interface exposes to the page; calls arrive on the WebView's bridge thread. */
    public final class PageInterface {
        @JavascriptInterface
        public void postMessage(String message) {
            mainHandler.post(() -> onPageMessage(message));
        }
    }

    private void onPageMessage(String message) {
        String id;
        String action;
        JSONObject params;
        try {
            JSONObject call = new JSONObject(message);
            id = call.optString("id");
            action = call.getString("action");
            params = call.optJSONObject("params");
        } catch (JSONException e) {
            Logger.warn(TAG, "page message dropped: " + e.getMessage());
            return;
        }
        AuthRequest host = page;
        if (!attached || host == null) {
            respond(id, 503, "page not ready", null);
            return;
        }
        dispatcher.dispatch(action, params != null ? params : new JSONObject(), host, (code, text, data) -> {
            respond(id, code, text, data);
            return Unit.INSTANCE;
        });
    }

    private void respond(String id, int code, String message, Object data) {
        toPage(AccountSession.json("type", "response", "id", id, "code", code, "message", message, "data", wrap(data)));
    }

    private void toPage(JSONObject message) {
        String script = "window.LiveBridge&&window.LiveBridge.receive(" + message + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluate(script);
        } else {
            mainHandler.post(() -> evaluate(script));
        }
    }

    private void evaluate(String script) {
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    /** Each hook does what the page's action that reaches it asks of the container. */
    private void setHooks(SdkRuntime runtime) {
        // live_requestHostTabSwitch
        runtime.setHostTabSwitchListener(direction -> {
            LiveContainerCallback callback = runtime.getContainerCallback();
            if (callback != null) {
                callback.onHostTabSwitchRequested("next".equals(direction) ? LiveTabDirection.NEXT : LiveTabDirection.PREVIOUS);
            }
            return Unit.INSTANCE;
        });
        // live_setHorizontalGestureLock
        runtime.setGestureLockListener(locked -> {
            gestureLocked = Boolean.TRUE.equals(locked);
            return Unit.INSTANCE;
        });
        // live_setPanelOpen
        runtime.setPanelOpenListener(open -> {
            panelOpen = Boolean.TRUE.equals(open);
            return Unit.INSTANCE;
        });
        // live_setScreenCapturePage: a visible room may not be captured.
        runtime.setScreenCapturePageListener((pageName, roomVisible) -> {
            setSecure(Boolean.TRUE.equals(roomVisible));
            return Unit.INSTANCE;
        });
        // live_setFeedVisible
        runtime.setFeedVisibleListener(visible -> {
            rtcContainer.setVisibility(Boolean.FALSE.equals(visible) ? View.INVISIBLE : View.VISIBLE);
            return Unit.INSTANCE;
        });
        // live_pageRendered
        runtime.setPageRenderedListener((pageName, roomVisible) -> {
            onPageRendered(String.valueOf(pageName), Boolean.TRUE.equals(roomVisible));
            return Unit.INSTANCE;
        });
        // live_prepareSecondary
        runtime.setPrepareSecondaryHandler((pageName, callback) -> {
            preparedPage = String.valueOf(pageName);
            LiveContainerCallback containerCallback = runtime.getContainerCallback();
            if (containerCallback != null) {
                containerCallback.willEnterSecondary();
            }
            ((PrepareCallback) callback).ready(presentation());
            return Unit.INSTANCE;
        });
        // live_prepareRoomEntry, live_roomEntryPainted, live_cancelRoomEntry, and live_seamlessEnter
        // with an entry ("submit"): only a prepared entry that was not cancelled is let through.
        runtime.setRoomEntryHandler((operation, entryId, callback) -> {
            boolean accepted = true;
            if ("prepare".equals(operation)) {
                entries.add(String.valueOf(entryId));
            } else if ("cancel".equals(operation)) {
                entries.remove(String.valueOf(entryId));
            } else if ("submit".equals(operation)) {
                accepted = entries.remove(String.valueOf(entryId));
            } else {
                accepted = entries.contains(String.valueOf(entryId));
            }
            ((Function2<Boolean, String, Unit>) callback).invoke(accepted, "");
            return Unit.INSTANCE;
        });
        // live_feed_refresh: entries under way and kept room sessions are dropped, what plays stays.
        runtime.setFeedRefreshCallback(() -> {
            FeedCoordinator feed = runtime.getLiveContainer();
            if (feed != null) {
                feed.stop(true);
            }
            return Unit.INSTANCE;
        });
        // app_close: the host is asked to close; a full-screen container closes itself.
        runtime.setFinishHandler(() -> {
            LiveContainerCallback callback = runtime.getContainerCallback();
            if (callback != null) {
                callback.onRequestClose();
            }
            Activity activity = getActivity();
            if (activity instanceof LiveContainerActivity) {
                activity.finish();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * A prepared page rendering enters the secondary level; another page rendering after it goes
     * back to the primary one. The mode follows whether a room is visible.
     */
    private void onPageRendered(String pageName, boolean roomVisible) {
        LiveContainerCallback callback = SdkRuntime.INSTANCE.getContainerCallback();
        if (pageName.equals(preparedPage)) {
            preparedPage = null;
            secondaryPage = pageName;
            if (callback != null) {
                callback.didEnterSecondary();
                callback.onPageLevelChanged(PageLevel.SECONDARY);
            }
        } else if (secondaryPage != null && !pageName.equals(secondaryPage)) {
            secondaryPage = null;
            if (callback != null) {
                callback.willExitSecondary();
                callback.didExitSecondary();
                callback.onPageLevelChanged(PageLevel.PRIMARY);
            }
        }
        String nextMode = roomVisible ? "room" : "feed";
        if (!nextMode.equals(mode)) {
            mode = nextMode;
            if (callback != null) {
                callback.onModeChanged(nextMode);
            }
        }
    }

    /** Secondary pages show in place when asked, or when the container is already full screen. */
    private String presentation() {
        String secondary = requireArguments().getString(ARG_SECONDARY);
        if (SecondaryPresentation.EMBEDDED.name().equals(secondary)
                || SecondaryPresentation.AUTOMATIC.name().equals(secondary) && getActivity() instanceof LiveContainerActivity) {
            return "embedded";
        }
        return "fullScreen";
    }

    private void setSecure(boolean on) {
        secure = on;
        if (on) {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Loads the page of the package the live API lists, from the resource base, with the theme,
     * tab placement and secondary presentation as its query and the page type as its route.
     */
    private void loadPage() {
        Bundle args = requireArguments();
        String query = "?theme=" + args.getString(ARG_THEME, "").toLowerCase(Locale.ROOT)
                + "&tabs=" + (TabPlacement.BOTTOM_TABS.name().equals(args.getString(ARG_TABS)) ? "bottom" : "top")
                + "&secondary=" + presentation();
        String route = PageType.RECHARGE.name().equals(args.getString(ARG_PAGE)) ? "#/recharge" : "#/home";
        PackageRouter packages = SdkRuntime.INSTANCE.getPackages();
        DomainRouter router = SdkRuntime.INSTANCE.getDomainRouter();
        new Thread(() -> {
            JSONObject entry = packages.pagePackage();
            String base = router.resourceBaseUrl();
            mainHandler.post(() -> {
                if (!attached) {
                    return;
                }
                if (entry == null) {
                    Logger.warn(TAG, "page package unavailable");
                    return;
                }
                String url = base + entry.optString("path") + query + route;
                Uri uri = Uri.parse(url);
                page = new AuthRequest(uri.getScheme() + "://" + uri.getAuthority(),
                        entry.optString("name"), entry.optString("version"));
                webView.loadUrl(url);
            });
        }, "live-page").start();
    }

    private static Object wrap(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped != null ? wrapped : String.valueOf(value);
    }
}
