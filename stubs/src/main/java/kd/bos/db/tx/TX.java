// Stand-in for the platform's transaction scopes.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    /** A transaction of its own, apart from any surrounding one. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
