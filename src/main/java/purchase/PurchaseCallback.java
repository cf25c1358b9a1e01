/*
 * Value class for one payment callback: the request id plus the code chosen by
 * PendingOrderStore.createCallback. Equality and hash cover both fields, so two callbacks for the
 * same request with different codes are not equal.
 */
package purchase;

import java.util.Objects;

/**
 * A payment callback waiting to be delivered to the page, keyed by
 * {@link #requestId}.
 */
public final class PurchaseCallback {
    public final String requestId;
    /**
     * 0 when the order id given to createCallback was null or blank, otherwise the error passed
     * in.
     */
    public final int errCode;

    public PurchaseCallback(int errCode, String requestId) {
        this.requestId = requestId;
        this.errCode = errCode;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PurchaseCallback)) {
            return false;
        }
        PurchaseCallback other = (PurchaseCallback) o;
        if (!Objects.equals(requestId, other.requestId)) {
            return false;
        }
        return errCode == other.errCode;
    }

    @Override
    public final int hashCode() {
        // Combined as requestId hash × 31 + errCode hash.
        int result = requestId.hashCode() * 31;
        return Integer.hashCode(errCode) + result;
    }

    @Override
    public final String toString() {
        return "PurchaseCallback(requestId=" + requestId + ", errCode=" + errCode + ")";
    }
}
