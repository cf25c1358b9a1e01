/*
 * A flag plus a single slot. Each event parked while busy overwrites the previous one, so only the
 * latest survives to release.
 */
package purchase;

/** Holds back a payment result while an acknowledgement runs. */
public final class DeliveryGate {
    public boolean busy;
    public QueuedEvent held;

    /** Opens the gate and hands back the event held while it was busy, if any. */
    public final synchronized QueuedEvent release() {
        busy = false;
        QueuedEvent event = held;
        held = null;
        return event;
    }
}
