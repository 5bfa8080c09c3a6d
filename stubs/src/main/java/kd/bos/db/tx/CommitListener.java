package kd.bos.db.tx;

/**
 * Stand-in for the platform's local transaction listener, called after the transaction ends.
 */
public interface CommitListener {

    void onCommitted();

    void onRollbacked();
}
