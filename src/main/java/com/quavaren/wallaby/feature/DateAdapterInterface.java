package com.quavaren.wallaby.feature;

import java.util.Date;

/**
 * An adapter whose items have dates, so a scrolling container can merge them by date.
 */
public interface DateAdapterInterface {
    /**
     * Position is an adapter position. The date places the item among the items of the other
     * adapters in the container.
     */
    Date getDateForItem(int position);
}
