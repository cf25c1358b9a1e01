/*
 * An immutable wrapper around one JSONObject payload bound for the page.
 */
package purchase;

import org.json.JSONObject;

/** One payment payload for the page. */
public final class QueuedEvent {
    public final JSONObject payload;

    public QueuedEvent(JSONObject payload) {
        this.payload = payload;
    }
}
