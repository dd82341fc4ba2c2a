/*
 * Carries one purchase outcome over the event bus: a success flag, an optional error and a
 * consumed flag. The one-argument constructor means no error and consumed true.
 */
package com.welrerio.wifi.billing;

public class PurchaseResult {
    boolean success;
    Throwable error;
    boolean consumed;

    public PurchaseResult(boolean success){
        this(success, null, true);
    }

    public PurchaseResult(boolean success, Throwable error, boolean consumed) {
        this.success = success;
        this.error = error;
        this.consumed = consumed;
    }

    public Throwable getError(){
        return error;
    }

    public boolean isConsumed(){
        return this.consumed;
    }

    public boolean isSuccess(){
        return success;
    }
}
