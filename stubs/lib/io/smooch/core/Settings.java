/* Stand-in for the Smooch chat SDK (not served; a chat service): called members only. */
package io.smooch.core;

public class Settings {
    public Settings(String appId) {
    }

    public void setFileProviderAuthorities(String fileProviderAuthorities) {
    }
}
