/*
 * Immutable ReviewInfo that holds the confirmation PendingIntent and the no-op flag, with equality
 * by value.
 */
package app.review;

import android.app.PendingIntent;

final class ReviewInfoImpl extends ReviewInfo {

    private final PendingIntent pendingIntent;
    private final boolean noOp;

    /**
     * A null intent is rejected here, so getPendingIntent never returns null and equals, hashCode
     * and toString use it without checks.
     */
    ReviewInfoImpl(PendingIntent pendingIntent, boolean noOp) {
        if (pendingIntent == null) {
            throw new NullPointerException("Null pendingIntent");
        }
        this.pendingIntent = pendingIntent;
        this.noOp = noOp;
    }

    @Override
    final PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    @Override
    final boolean isNoOp() {
        return noOp;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof ReviewInfo) {
            ReviewInfo other = (ReviewInfo) o;
            if (pendingIntent.equals(other.getPendingIntent())
                    && noOp == other.isNoOp())
                return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes the intent's hash with the flag's Boolean hash (1231 for true, 1237 for false).
        // The int multiplication wraps on overflow, which is harmless for a hash. Two infos with
        // the same intent differ only in that last XOR.
        return ((pendingIntent.hashCode() ^ 1000003) * 1000003) ^ (noOp ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        String intentText = String.valueOf(pendingIntent.toString());
        boolean noOpFlag = this.noOp;
        return "ReviewInfo{pendingIntent=" + intentText + ", isNoOp=" + noOpFlag + "}";
    }
}
