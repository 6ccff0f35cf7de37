// Stand-in for Urban Airship's SDK (a push messaging service that no registry serves): what one push
// message's notification is built from.
package com.urbanairship.push.notifications;

public class NotificationArguments {
}
