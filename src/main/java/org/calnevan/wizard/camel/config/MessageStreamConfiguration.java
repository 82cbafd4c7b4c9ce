/*
 * Binds the message-stream-configuration properties; its one flag, streamsEnabled, decides whether
 * added connections get a message stream, and it is false when unset.
 */
package org.calnevan.wizard.camel.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties(prefix = "message-stream-configuration")
@Validated
public class MessageStreamConfiguration {

    private boolean streamsEnabled;

    public boolean isStreamsEnabled() {
        return streamsEnabled;
    }

    public void setStreamsEnabled(boolean streamsEnabled) {
        this.streamsEnabled = streamsEnabled;
    }
}
