// Stand-in for Firebase Sessions' session-update job (not served here): the new session id that
// UpdateHandler kind 1 hands to the subscribers.
package app.event;

public final class SessionUpdateEvent {
    public final String sessionId;
    public final Object continuation;

    public SessionUpdateEvent(String sessionId, Object continuation) {
        this.sessionId = sessionId;
        this.continuation = continuation;
    }
}
