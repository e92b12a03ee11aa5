package connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import androidx.lifecycle.Lifecycle;

import actions.UpdateState;

import es.caldetro.launcher.SplashActivity;
import es.caldetro.launcher.UpdateActivity;

/**
 * Connection to UpdateService. Kind 1 (splash) asks for the check at once, or on the next resume
 * when the splash is not in front. Kind 2 (update screen) asks for a new check when its mode is
 * UNKNOWN.
 */
public final class ServiceBinder implements ServiceConnection {
    public final int kind;
    public final Object target;

    public ServiceBinder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        if (kind == 1) {
            SplashActivity splash = (SplashActivity) target;
            splash.serviceMessenger = new Messenger(service);
            if (splash.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                splash.sendMessage(0);
            } else {
                splash.needsServiceMessage = true;
            }
            return;
        }
        UpdateActivity activity = (UpdateActivity) target;
        activity.serviceMessenger = new Messenger(service);
        if (activity.state == UpdateState.UNKNOWN) {
            activity.sendMessage(7);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        if (kind == 1) {
            ((SplashActivity) target).serviceMessenger = null;
        } else {
            ((UpdateActivity) target).serviceMessenger = null;
        }
    }
}
