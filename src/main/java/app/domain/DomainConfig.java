/*
 * Built-in routing of the live API: the API bases to try in order and the resource base.
 */
package app.domain;

import java.util.List;

public final class DomainConfig {
    public final List<String> apiBases;
    public final String resourceBaseUrl;

    public DomainConfig(List<String> apiBases, String resourceBaseUrl) {
        this.apiBases = apiBases;
        this.resourceBaseUrl = resourceBaseUrl;
    }
}
