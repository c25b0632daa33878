package app.contract;

/**
 * A result that ResultContract.getSynchronousResult returns to skip launching the activity.
 */
public final class SynchronousResult {

    private final Object value;

    public SynchronousResult(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
