/* Stand-in for the Smooch chat SDK (not served; a chat service): called members only. */
package io.smooch.core;

public class Settings {
    private final String appId;
    private String fileProviderAuthorities;

    public Settings(String appId) {
        this.appId = appId;
    }

    public void setFileProviderAuthorities(String fileProviderAuthorities) {
        this.fileProviderAuthorities = fileProviderAuthorities;
    }
}
