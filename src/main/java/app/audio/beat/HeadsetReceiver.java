/*
 * Follows headset plug events for an AudioReader. An unplug notifies the listener (when enabled)
 * and stops recording, and a change to a headset with a microphone fires onDevicePlugged once per
 * transition.
 */
package app.audio.beat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HeadsetReceiver extends BroadcastReceiver {
    private AudioReader owner;

    HeadsetReceiver(AudioReader owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            int state = intent.getExtras().getInt("state");
            int microphone = intent.getExtras().getInt("microphone");

            if (state == 0) {
                if (owner.enabled) {
                    owner.listener.onDeviceUnplugged();
                }

                owner.stopRecording();
            }

            // A headset without a microphone counts as disconnected, so plugging one in never
            // reports onDevicePlugged.
            boolean isConnected = false;
            if (state == 1 && microphone == 1) {
                isConnected = true;
            }

            if (isConnected != owner.headsetConnected) {
                if (isConnected && owner.enabled) {
                    owner.listener.onDevicePlugged();
                }

                owner.headsetConnected = isConnected;
            }
        }
    }
}
