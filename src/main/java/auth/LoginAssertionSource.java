/*
 * Where the SDK gets a login assertion from; it blocks, so it is called off the main thread.
 */
package auth;

public interface LoginAssertionSource {
    LoginAssertion requestAssertion(String runtimeOrigin);
}
