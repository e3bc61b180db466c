/*
 * ResultReceiver that turns the codes and Bundles sent by IntentTransportService back into
 * DataCallbackAsync calls. OK delivers the serialized result, while ERROR and TIMEOUT deliver the
 * message. The Handler passed at construction decides which thread the callback runs on.
 */
package com.talmeria.transport;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class TransportServiceReceiver<T> extends ResultReceiver {

    public static final int OK = 200;
    public static final int ERROR = 500;
    public static final int TIMEOUT = 600;
    private TransportService.DataCallbackAsync<T> callback;

    /**
     * Package-private, so only classes in com.talmeria.transport can create a receiver.
     */
    TransportServiceReceiver(Handler handler) {
        super(handler);
    }


    public void setCallback(TransportService.DataCallbackAsync<T> callback) {
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results arriving before setCallback are dropped; TIMEOUT is reported as an error.
        if(callback != null) {
            if (resultCode == OK) {
                // The cast is unchecked, so a stored value of the wrong type only fails later,
                // with a ClassCastException where the caller uses it as a T.
                callback.onDataReceived((T) resultData.getSerializable(TransportService.DataCallbackAsync.RESULT));
            }
            if (resultCode == ERROR || resultCode == TIMEOUT) {
                // A missing or null MESSAGE entry is replaced by the fixed fallback text.
                callback.onError(resultData.getString(TransportService.DataCallbackAsync.MESSAGE, "em error"));
            }
        }
    }
}
