package com.dormelio.net;

/**
 * The callback a caller installs with {@link EndpointCaller#setProxyAuthDataSource(ProxyAuthDataProvider)} to give
 * the credentials a proxy asks for.
 */
public interface ProxyAuthDataProvider {
}
