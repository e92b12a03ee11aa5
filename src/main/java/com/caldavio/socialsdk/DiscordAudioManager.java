/*
 * Wraps the platform AudioManager's communication-device API for calls. A lazily created shared
 * instance lists the available communication devices and routes audio to a chosen one. When a call
 * starts or ends, it registers or removes the device callback and refreshes audio mode and routing
 * through the inherited update methods.
 */
package com.caldavio.socialsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioDeviceInfo;

public class DiscordAudioManager extends DiscordAudioManagerInterface {
    @SuppressLint("StaticFieldLeak")
    private static DiscordAudioManager instance = null;
    private DiscordAudioManager(Context context) {
        super(context);
    }

    /**
     * Gets a process-wide singleton instance of this.
     */
    public static DiscordAudioManager getInstance(Context context) {
        // Only the first caller's context is used to build the instance; contexts passed on later
        // calls are ignored.
        if (DiscordAudioManager.instance == null) {
            DiscordAudioManager.instance = new DiscordAudioManager(context);
        }
        return DiscordAudioManager.instance;
    }

    @Override
    public AudioDeviceInfo[] androidGetAudioDevices() {
        return audioManager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);        
    }

    @Override
    public void setActiveCall(boolean activeCall) {
        // Assigned before either branch so the update calls below run with the new call state
        // already in place.
        isActiveCall = activeCall;

        if (isActiveCall) {
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
            updateAudioDevices();
            updateAudioModeForCurrentState();
            updateActiveAudioDevice();
        } else {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            audioManager.clearCommunicationDevice();
            updateAudioModeForCurrentState();
        }
    }

    @Override
    public boolean setActiveDevice(AudioDeviceInfo device) {
        if (device == null) {
            return false;
        }
        device.getType();
        return audioManager.setCommunicationDevice(device);
    }
}
