package app.export;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.strings.StringDecoder;
import app.updater.ServiceState;

import es.caldetro.launcher.UpdateService;
import es.caldetro.launcher.ui.fragment.FavoriteServersFragment;
import es.caldetro.launcher.ui.fragment.HostedServersFragment;

/**
 * One listener class for several roles, chosen by kind: 8 reports the content download of
 * UpdateService to its client, 11 and 12 reload the favourite and hosted server lists when they are
 * pulled. Kind 7 is a library role run by DeferredTask kind 2.
 */
public final class ExportListener implements Runnable, SwipeRefreshLayout.OnRefreshListener {
    public final int kind;
    public final Object target;

    public ExportListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 8: sends a what 4 reply with state DOWNLOADING_FILES, the bytes done of the total, and
     * the file being fetched with the finished and total file counts. Without a client nothing is
     * sent.
     */
    public final void onProgress(String name, long done, long total, int active, int files) {
        UpdateService service = (UpdateService) target;
        Message msg = Message.obtain(service.handler, 4);
        msg.getData().putString(StringDecoder.decode(-65660083957256L), ServiceState.DOWNLOADING_FILES.name());
        msg.getData().putBoolean(StringDecoder.decode(-66209839771144L), true);
        msg.getData().putLong(StringDecoder.decode(-66265674345992L), total);
        msg.getData().putLong(StringDecoder.decode(-66291444149768L), done);
        msg.getData().putString(StringDecoder.decode(-66325803888136L), name + " (" + active + "/" + files + ")");
        msg.replyTo = service.localMessenger;
        Messenger client = service.clientMessenger;
        if (client != null) {
            try {
                client.send(msg);
            } catch (RemoteException ignored) {
            }
        }
    }

    /** Kinds 11 and 12. */
    @Override
    public final void onRefresh() {
        if (kind == 11) {
            ((FavoriteServersFragment) target).refresh();
            return;
        }
        HostedServersFragment fragment = (HostedServersFragment) target;
        fragment.refreshLayout.setRefreshing(true);
        fragment.serverAdapter.loadHosts();
        fragment.refreshLayout.setRefreshing(false);
    }

    /** Kind 7: the library role behind DeferredTask kind 2, which nothing in the app posts. */
    @Override
    public final void run() {
    }
}
