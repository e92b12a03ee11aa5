package app.config;

/**
 * Stand-in for a merged Firebase analytics-connector class (the connector is not served here), as
 * app.analytics.ChannelRegistry builds it: kind 9 is the handle it returns for a registered
 * channel. It holds only its kind.
 */
public class EmojiConfigHolder {
    public final int kind;

    public EmojiConfigHolder(int kind) {
        this.kind = kind;
    }
}
