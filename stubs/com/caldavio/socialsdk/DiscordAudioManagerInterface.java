package com.caldavio.socialsdk;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Stand-in for the social SDK's audio-routing base class (the SDK is not served from a public
 * registry; its native voice engine is not here). It holds what DiscordAudioManager uses: the
 * system AudioManager, the call state, a device callback that refreshes the routing when devices
 * come and go, and the three updates: the device list, the audio mode (communication during a
 * call, normal otherwise) and the active device (a headset or Bluetooth device before the speaker).
 */
public abstract class DiscordAudioManagerInterface {
    protected final Context context;
    protected final AudioManager audioManager;
    protected boolean isActiveCall;
    protected AudioDeviceInfo[] audioDevices = new AudioDeviceInfo[0];
    protected final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            updateAudioDevices();
            updateActiveAudioDevice();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            updateAudioDevices();
            updateActiveAudioDevice();
        }
    };

    protected DiscordAudioManagerInterface(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract AudioDeviceInfo[] androidGetAudioDevices();

    public abstract void setActiveCall(boolean activeCall);

    public abstract boolean setActiveDevice(AudioDeviceInfo device);

    public void updateAudioDevices() {
        audioDevices = androidGetAudioDevices();
    }

    public void updateAudioModeForCurrentState() {
        audioManager.setMode(isActiveCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    }

    /** Outside a call nothing is routed. */
    public void updateActiveAudioDevice() {
        if (!isActiveCall) return;
        AudioDeviceInfo chosen = null;
        for (AudioDeviceInfo device : audioDevices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                chosen = device;
                break;
            }
            if (chosen == null && type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) chosen = device;
        }
        if (chosen == null && audioDevices.length > 0) chosen = audioDevices[0];
        setActiveDevice(chosen);
    }
}
