/*
 * Carries one deferred action, chosen by kind, with a receiver, an int code and an argument whose
 * types depend on kind. Kinds 0 and 1 hand an activity result to an ActivityResultRegistry. Kind 2
 * probes a game server over UDP and posts its status to a fragment's UI. Every other kind forwards
 * code and argument to a profile-installer diagnostics callback. The casts in run are unchecked,
 * so a receiver or argument of the wrong type for its kind throws ClassCastException.
 */
package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.profileinstaller.ProfileInstaller;

import launcher.ui.actions.StatusUpdater;

import es.caldetro.launcher.ui.fragment.InformationPageFragment;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import app.backup.ServerQuery;

import app.strings.StringDecoder;

/**
 * kind selects the action. code is a request code, or a port in mode 2.
 */
public final class ResultDispatchTask implements Runnable {

    // Runs one of several deferred actions, selected by kind.
    final public void run() {
        switch (kind) {
            case 0 : {
                ActivityResultRegistry runnable = (ActivityResultRegistry) receiver;
                final Object result = ((ActivityResultContract.SynchronousResult) argument).getValue();
                // An unknown request code drops the result. With a callback, the result is
                // delivered only if the key was still pending, and at most once. Without a
                // callback, the registry parks it for later delivery.
                runnable.dispatchResult(code, result);
            }
            break;
            case 1 : {
                // The send failure is wrapped in an intent under the contract's action and extra
                // keys and delivered with result code 0, which equals Activity.RESULT_CANCELED.
                final Intent intent = new android.content.Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                    (IntentSender.SendIntentException) argument);
                ((ActivityResultRegistry) receiver).dispatchResult(code, 0, intent);
            }
            break;
            case 2 : {
                final InformationPageFragment page = (InformationPageFragment) receiver;
                final String ip = (String) argument;
                final int port = code;

                // Default message, kept when the server does not answer or its info reply has
                // fewer than three fields.
                String notifMessage = StringDecoder.decode(-58470308703752L);
                boolean online = false;

                long ping = -1;
                // The whole probe runs on whichever thread calls run; only the final status update
                // moves to the UI thread.
                final ServerQuery query = new ServerQuery(ip, port);
                final DatagramSocket socket = query.socket;
                try {
                    if (query.verifyPong()) {
                        online = true;

                        final String[] meta = query.queryServerInfo();
                        // meta[0] is not used; a reply of three or more fields yields meta[1], a
                        // separator, then meta[2].
                        if ((meta != null) && (meta.length >= 3)) {
                            final String infoText = meta[1] + StringDecoder.decode(-58504668442120L) + meta[2];
                            notifMessage = infoText;
                        }

                        // Round trip time of one request, left at -1 when no reply arrives.
                        try {
                            final byte[] nonce = query.randomNonce();
                            final String prefix = StringDecoder.decode(-82032499289608L);
                            // The nonce bytes become text through a named charset; an unsupported
                            // name throws UnsupportedEncodingException, caught below, which leaves
                            // ping at -1.
                            final String suffix = new String(nonce, StringDecoder.decode(-82041089224200L));
                            final long timeSent = System.currentTimeMillis();
                            final DatagramPacket packet = query.buildPacket(prefix.concat(suffix));

                            if ((socket != null) && (packet != null)) {
                                try {
                                    // A failed send is ignored; the receive below still decides
                                    // whether a ping is recorded.
                                    socket.send(packet);
                                } catch (IOException ignored) {}
                            }

                            // Example: sent at 1000 ms and a datagram received at 1045 ms gives a
                            // ping of 45.
                            if (query.receiveDatagram() != null)
                                ping = System.currentTimeMillis() - timeSent;
                        } catch (UnsupportedEncodingException ignored) {}
                    }
                } finally {
                    // The socket is closed whether the probe succeeded, failed or threw.
                    if (socket != null)
                        socket.close();
                }

                // A fragment that has been detached by now gets no status update.
                if (page.getActivity() != null)
                    page.requireActivity().runOnUiThread(new StatusUpdater(page, online, notifMessage, ping));
            }
            break;
            // Kinds other than 0, 1 and 2 all land here, with the argument passed through uncast.
            default: ((ProfileInstaller.DiagnosticsCallback) receiver).onResultReceived(code, argument);
        }
    }

    /**
     * Note the parameter order: code comes before kind.
     */
    public ResultDispatchTask(final int code, final int kind, final Object receiver, final Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.code = code;
        this.argument = argument;
    }

    /**
     * Always mode 2, with the port stored in code.
     */
    public ResultDispatchTask(final InformationPageFragment fragment, final String address, final int port) {
        this.kind = 2;
        this.receiver = fragment;
        this.argument = address;
        this.code = port;
    }

    /**
     * Its type depends on kind: a registry for 0 and 1, a fragment for 2, and a diagnostics
     * callback otherwise.
     */
    public final Object receiver;
    public final int code;
    public final Object argument;
    public final int kind;
}
