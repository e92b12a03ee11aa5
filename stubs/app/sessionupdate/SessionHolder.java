// Stand-in for Firebase Sessions' lifecycle client (not served here), the owner of the handler
// that UpdateHandler kind 1 is: it keeps the subscribers that a new session id goes to.
package app.sessionupdate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionHolder {
    public interface Subscriber {
        void onSessionChanged(String sessionId);
    }

    public final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
}
