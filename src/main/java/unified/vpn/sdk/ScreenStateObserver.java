/*
 * Registers itself for screen-on and screen-off broadcasts and forwards each one to a single
 * listener as true for screen on and false otherwise. start stores the listener before
 * registering, and stop unregisters.
 */
package unified.vpn.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Used by hexatech to inform the provider about screen on/off events
 */
class ScreenStateObserver extends BroadcastReceiver {
    @Nullable
    private Consumer<Boolean> callback;


    public void start(@NonNull Context context, @Nullable Consumer<Boolean> listener) {
        // Set before registering so that a broadcast arriving right after registration already
        // sees the listener.
        callback = listener;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        BroadcastReceiverCompat.register(context, this, intentFilter, true);
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
       if (callback == null) {
            return;
        }
        try {
                // Given the filter, only screen off reaches here as false.
                callback.accept(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
        } catch (Exception e) {
            // do nothing, we don't care if provider's callback throws
        }
    }

    public void stop(@NonNull Context context) {
        try {
            // unregisterReceiver throws if this receiver is not registered, such as when stop runs
            // without start or twice; that is swallowed.
            context.unregisterReceiver(this);
        } catch (Throwable ignored) {
        }
    }
}
