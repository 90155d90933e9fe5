/*
 * A login assertion the host app hands the live SDK: the host's app id, the signed assertion text
 * and how many seconds it stays valid. The account exchanges it at the live API for an access
 * token.
 */
package auth;

public final class LoginAssertion {
    private final String appId;
    private final String assertion;
    private final int expiresIn;

    public LoginAssertion(String appId, String assertion, int expiresIn) {
        this.appId = appId;
        this.assertion = assertion;
        this.expiresIn = expiresIn;
    }

    public String getAppId() {
        return appId;
    }

    public String getAssertion() {
        return assertion;
    }
}
