package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {
    @Test
    public void credentialsStayWithTheirHostUserAndExpire() {
        TokenStore store = new TokenStore(RuntimeEnvironment.getApplication());
        assertFalse(store.save("key", "1", "token", 0));
        store.bind("app", "host1");
        assertFalse(store.save("key", "1", " ", 0));
        assertTrue(store.save("key", "1", "token", 0));
        assertEquals("token", store.getToken());

        store.bind("app", "host2");
        assertEquals("", store.getUserId());
        int past = (int) (System.currentTimeMillis() / 1000L) - 1;
        assertTrue(store.save("key", "2", "old", past));
        assertEquals("2", store.getUserId());
        assertEquals("", store.getToken());

        store.bind("app", "host1");
        assertEquals("1", store.getUserId());
    }
}
