/*
 * The identity of the SDK page making a call: the origin it was loaded from and the web package
 * (name and version) it belongs to. It travels with the page's API calls and is what a package is
 * authorized for.
 */
package app.packages;

public final class AuthRequest {
    private final String origin;
    private final String packageName;
    private final String packageVersion;

    public AuthRequest(String origin, String packageName, String packageVersion) {
        this.origin = origin;
        this.packageName = packageName;
        this.packageVersion = packageVersion;
    }

    public String getOrigin() {
        return origin;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageVersion() {
        return packageVersion;
    }
}
