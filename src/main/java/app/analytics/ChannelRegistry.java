package app.analytics;

import analytics.AnalyticsEventForwarder;

import app.config.EmojiConfigHolder;

import app.measurement.EventLogger;

import app.events.ClxEvent;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.internal.measurement.ConnectorListener;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Analytics channel factory with deduplication cache.
 *
 * <p>Creates and manages the named analytics channels "fiam" and "clx".
 * Blocklisted names return {@code null}. Channel instances are cached in a
 * {@link ConcurrentHashMap} by name; subsequent calls with the same name
 * return {@code null} to indicate the channel is already registered.
 * The analytics event logger is required for channel construction.</p>
 */
public final class ChannelRegistry implements ChannelFactory {

    public static volatile ChannelRegistry instance;

    public final EventLogger logger;
    public final ConcurrentHashMap channels;

    public ChannelRegistry(EventLogger logger) {
        Preconditions.checkNotNull(logger);
        this.logger = logger;
        this.channels = new ConcurrentHashMap();
    }

    public final EmojiConfigHolder createChannel(String channelName, ConnectorListener analytics) {
        // Blocklisted names return null before the cache is consulted.
        if (AnalyticsBlocklist.NAMES.contains(channelName)) return null;
        // An empty name skips the cache lookup. A name already mapped to a channel returns null
        // without building another.
        if (!channelName.isEmpty() && channels.containsKey(channelName)) {
            if (channels.get(channelName) != null) return null;
        }

        Object channel = null;

        // Only "fiam" and "clx" build channels. Any other name returns null and leaves the cache
        // unchanged.
        if ("fiam".equals(channelName)) {
            ConnectorListener fiamChannel = new ConnectorListener(18, false);
            fiamChannel.listener = analytics;
            logger.log(new AnalyticsEventForwarder(0, fiamChannel));
            fiamChannel.eventNames = new HashSet();
            channel = fiamChannel;
        } else if ("clx".equals(channelName)) {
            ClxEvent clxChannel = new ClxEvent(23);
            clxChannel.listener = analytics;
            logger.log(new AnalyticsEventForwarder(1, clxChannel));
            channel = clxChannel;
        }

        if (channel != null) {
            // The channel is cached under its name only after its forwarder has been logged.
            channels.put(channelName, channel);
            return new EmojiConfigHolder(9); // 0x9 = 9
        }

        return null;
    }
}
