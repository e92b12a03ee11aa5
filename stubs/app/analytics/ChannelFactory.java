package app.analytics;

/**
 * Stand-in for the Firebase analytics connector's interface (the connector is not served here),
 * which app.analytics.ChannelRegistry implements. Nothing calls it through this type.
 */
public interface ChannelFactory {
}
