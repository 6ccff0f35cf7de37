// Stand-in for Urban Airship's SDK (a push messaging service that no registry serves): the provider
// of push notifications, whose builder subclasses extend.
package com.urbanairship.push.notifications;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;

public class AirshipNotificationProvider {
    public AirshipNotificationProvider(Context context, AirshipConfigOptions configOptions) {
    }

    protected NotificationCompat.Builder onExtendBuilder(Context context, NotificationCompat.Builder builder,
                                                         NotificationArguments arguments) {
        return builder.setAutoCancel(true);
    }
}
