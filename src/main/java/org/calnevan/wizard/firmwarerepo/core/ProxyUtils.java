/*
 * Asks the JVM's default proxy selector which proxies apply to a URL and returns the first HTTP
 * proxy as an Apache HttpHost, or an empty Optional.
 */
package org.calnevan.wizard.firmwarerepo.core;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Optional;

import org.apache.http.HttpHost;

/**
 * Finds the HTTP proxy for a URL with the default proxy selector of the JVM (system properties http.proxyHost,
 * http.nonProxyHosts, ...).
 */
public final class ProxyUtils {

    private ProxyUtils() {
    }

    public static Optional<HttpHost> getProxy(String url) {
        // A malformed URL makes URI.create throw. DIRECT entries, including NO_PROXY, and SOCKS
        // proxies are filtered out, so a direct route yields an empty Optional.
        return ProxySelector.getDefault().select(URI.create(url)).stream()
            .filter(proxy -> proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress)
            .map(proxy -> (InetSocketAddress) proxy.address())
            .map(address -> new HttpHost(address.getHostString(), address.getPort())).findFirst();
    }
}
