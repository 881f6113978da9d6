package com.dormelio.platform;

/**
 * Marks the application utility class that is registered with {@link Platform#setApplication(PlatformApp)}.
 */
public interface PlatformApp
{
}
