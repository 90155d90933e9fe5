/*
 * Tests AccountSession against a local LiveApiServer that is started before and stopped after each
 * test. The tests cover exchanging the host's signed login assertion for an access token, keeping
 * the reason for a refusal, and moving to a fallback API base when the first base cannot be
 * reached. Each session comes from session(), which builds a fresh TokenStore and DomainRouter and
 * wires the session's callbacks to the router. Through that wiring it counts account-ready calls
 * and records router events.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.domain.DomainConfig;
import app.domain.DomainRouter;
import app.packages.AuthRequest;

import auth.AssertionException;
import auth.LoginAssertion;
import auth.LoginAssertionSource;

import com.zb.live.sdk.LiveConfig;

import http.CancellableRequest;
import http.HttpException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlinx.coroutines.GlobalScope;

import liveapi.LiveApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Page identity passed with direct request calls in the refusal test.
     */
    private final AuthRequest page = new AuthRequest("https://page.invalid", "live-page", "1.0.0");
    /**
     * Counts the session's account-ready callback. It is shared by every session a test builds, so
     * the refusal test's check of 0 covers both of its sessions.
     */
    private final AtomicInteger accountReady = new AtomicInteger();
    /**
     * Each router event is recorded as its name and its apiBase value.
     */
    private final List<String> events = new ArrayList<>();
    private LiveApiServer server;
    private TokenStore store;
    private DomainRouter router;

    @Before
    public void startServer() throws Exception {
        server = LiveApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reassigns store and router on every call. The store is bound to the config's app id "app1"
     * and host uid "host7", and the router starts at apiBase with the given fallback bases.
     */
    private AccountSession session(String apiBase, List<String> fallbacks, LoginAssertionSource source) {
        LiveConfig config = new LiveConfig("app1", "host7", apiBase, true, null, source, "https://origin.invalid");
        store = new TokenStore(context);
        store.bind(config.appId, config.hostUid);
        router = new DomainRouter(context, apiBase, (event, data) -> {
            events.add(event + " " + data.get("apiBase"));
            return Unit.INSTANCE;
        }, () -> Unit.INSTANCE, () -> null, GlobalScope.INSTANCE, new DomainConfig(fallbacks, null), null, true);
        DomainRouter r = router;
        return new AccountSession(config, store, r::resolveApiUrl,
                url -> { r.reportApiSuccess(url); return Unit.INSTANCE; },
                () -> { r.refreshRoutes(); return Unit.INSTANCE; },
                (url, reason) -> { r.reportApiFailure(url, reason); return Unit.INSTANCE; },
                () -> { accountReady.incrementAndGet(); return Unit.INSTANCE; },
                () -> Unit.INSTANCE,
                r::failoverOnApiError, r::resourceBaseUrl,
                () -> { r.clearConnections(); return Unit.INSTANCE; });
    }

    /**
     * Every call of the returned source bumps asked and returns an assertion the server signs for
     * hostUid with a 300 s lifetime. A hostUid other than "host7" gives an assertion for a
     * different user than the config's.
     */
    private LoginAssertionSource signedFor(String hostUid, AtomicInteger asked) {
        return origin -> {
            asked.incrementAndGet();
            return new LoginAssertion("app1", server.signAssertion("app1", hostUid, 300), 300);
        };
    }

    @Test
    public void ensureAccessTokenExchangesTheHostsAssertion() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        AccountSession auth = session(server.baseUrl(), Collections.emptyList(), signedFor("host7", asked));

        // The first call exchanges the assertion. The second must return the same token without
        // asking again, which is why asked and accountReady are both 1.
        String token = auth.ensureAccessToken();
        assertNotNull(token);
        assertEquals(token, auth.ensureAccessToken());
        assertEquals(1, asked.get());
        assertEquals(1, accountReady.get());
        assertNull(auth.lastFailureReason());
        JSONObject session = auth.sessionJson();
        assertEquals(token, session.getString("accessToken"));
        assertTrue(session.getString("accountSessionId").length() > 0);
        assertTrue(store.agoraAppId().length() > 0);

        // The IM account is fetched with the session's token, and its user id must match the
        // session's. Saving it into the store makes its token the store's token.
        AccountSession.ImAccount account = auth.fetchImAccount();
        assertTrue(account.exists);
        assertEquals(session.getString("userId"), account.userId);
        assertTrue(store.save(account.appKey, account.userId, account.token, account.expireAt));
        assertEquals(account.token, store.getToken());
    }

    @Test
    public void refusalsKeepTheirReason() throws Exception {
        // The source refuses with code 7 and HTTP 401, and that pair must show up in the kept
        // reason.
        AccountSession refused = session(server.baseUrl(), Collections.emptyList(), origin -> {
            throw new AssertionException(7, 401);
        });
        assertNull(refused.ensureAccessToken());
        assertTrue(refused.lastFailureReason(), refused.lastFailureReason().contains("code 7, HTTP 401"));
        assertNull(refused.fetchImAccount());
        // Without a token, a direct request fails with HTTP 401 and carries the kept reason as its
        // message.
        try {
            refused.request("GET", "/api/auth/session", null, null, page, new CancellableRequest());
            fail();
        } catch (HttpException e) {
            assertEquals(401, e.getCode());
            assertEquals(refused.lastFailureReason(), e.getMessage());
        }

        // A second session whose assertion is signed for "someone-else" is refused as another
        // user, and the account-ready callback still never ran.
        AccountSession otherUser = session(server.baseUrl(), Collections.emptyList(),
                signedFor("someone-else", new AtomicInteger()));
        assertNull(otherUser.ensureAccessToken());
        assertTrue(otherUser.lastFailureReason(), otherUser.lastFailureReason().contains("another user"));
        assertEquals(0, accountReady.get());
    }

    @Test
    public void transportFailureFailsOverToTheNextBase() throws Exception {
        String dead;
        // Binds a free loopback port and closes it at once, leaving an address where nothing
        // listens, so connecting fails at the transport level.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
        AccountSession auth = session(dead, Collections.singletonList(server.baseUrl()),
                signedFor("host7", new AtomicInteger()));

        // The token still arrives: the router moved to the fallback base and reported exactly one
        // api_base_changed event.
        assertNotNull(auth.ensureAccessToken());
        assertEquals(server.baseUrl(), router.getApiBaseUrl());
        assertEquals(Collections.singletonList("api_base_changed " + server.baseUrl()), events);
    }

}
