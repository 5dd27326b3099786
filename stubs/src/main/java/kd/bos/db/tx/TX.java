// Stand-in for the host platform (kd.bos): a transaction over the store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
