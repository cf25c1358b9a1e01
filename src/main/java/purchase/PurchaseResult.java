package purchase;

import java.util.Objects;

/**
 * A payment result for the caller, produced by {@link PurchaseResolver}.
 *
 * <ul>
 *  <li>a code → {@link #code} / {@link #orderId};</li>
 *  <li>a failure → {@link #reason};</li>
 *  <li>a relaunched order → {@link #waiting} with {@link #orderId}.</li>
 * </ul>
 */
public final class PurchaseResult {
    public final String reason;
    public final String code;
    public final String orderId;
    /** The order was launched again and its outcome is still awaited. */
    public final boolean waiting;

    /** Each set bit of {@code defaults} replaces the matching argument (in order) with null / false. */
    public PurchaseResult(String reason, String code, String orderId, boolean waiting, int defaults) {
        // 14 (2|4|8) keeps only reason, 9 (1|8) keeps code and orderId, and 3 (1|2) keeps orderId
        // and waiting.
        this.reason = (defaults & 1) != 0 ? null : reason;
        this.code = (defaults & 2) != 0 ? null : code;
        this.orderId = (defaults & 4) != 0 ? null : orderId;
        // Bit 8 forces waiting to false whatever the argument says.
        this.waiting = (defaults & 8) != 0 ? false : waiting;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PurchaseResult)) {
            return false;
        }
        PurchaseResult other = (PurchaseResult) o;
        if (!Objects.equals(reason, other.reason)) {
            return false;
        }
        if (!Objects.equals(code, other.code)) {
            return false;
        }
        if (!Objects.equals(orderId, other.orderId)) {
            return false;
        }
        return waiting == other.waiting;
    }

    @Override
    public final int hashCode() {
        // Null fields hash as 0, so equal results that both hold nulls still get equal hashes.
        int h1 = (reason == null ? 0 : reason.hashCode()) * 31;
        int h2 = (h1 + (code == null ? 0 : code.hashCode())) * 31;
        int h3 = (h2 + (orderId != null ? orderId.hashCode() : 0)) * 31;
        return Boolean.hashCode(waiting) + h3;
    }

    @Override
    public final String toString() {
        return "PurchaseResult(reason=" + reason + ", code=" + code + ", orderId=" + orderId + ", waiting=" + waiting + ")";
    }
}
