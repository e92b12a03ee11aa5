// Stand-in for Firebase Sessions' background dispatch (not served here): getSession gives the
// holder's subscribers, dispatch hands them the new session id on a background thread.
package app.session;

import app.event.SessionUpdateEvent;
import app.sessionupdate.SessionHolder;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class SessionManager {
    public static final Executor background = Executors.newSingleThreadExecutor();

    public static List<SessionHolder.Subscriber> getSession(SessionHolder holder) {
        return holder.subscribers;
    }

    public static void dispatch(List<SessionHolder.Subscriber> subscribers, SessionUpdateEvent event) {
        background.execute(() -> {
            for (SessionHolder.Subscriber subscriber : subscribers) {
                subscriber.onSessionChanged(event.sessionId);
            }
        });
    }
}
