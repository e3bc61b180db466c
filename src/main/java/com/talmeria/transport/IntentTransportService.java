/*
 * Base IntentService that runs named transport commands on its worker thread and reports each
 * outcome through a ResultReceiver. Every incoming intent is unpacked into a command name and a
 * receiver, and both are passed to the subclass's execute. Execute gets a callback that puts the
 * data or error message in a Bundle. The callback sends that Bundle back with the OK or ERROR
 * code, which TransportServiceReceiver reads on the caller's side.
 */
package com.talmeria.transport;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import java.io.Serializable;

public abstract class IntentTransportService extends IntentService {

    /**
     * Intent extra keys: the sender puts its ResultReceiver under RECEIVER and the command name
     * under COMMAND.
     */
    public static String RECEIVER = "TRANSPORT_RECEIVER";
    public static String TYPE = "type";
    public static String COMMAND = "command";


    public IntentTransportService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The intent parameter may be null, and with no intent there is no command or receiver to
        // work with.
        if (intent == null) return;
         ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
         String command = intent.getStringExtra(COMMAND);
         execute(command, intent, createCallback(receiver));
    }

    /**
     * Package-private, so only classes in com.talmeria.transport can implement it. It runs on the
     * IntentService worker thread, which handles one intent at a time.
     */
    abstract void execute(String command, Intent intent, TransportService.DataCallbackAsync<Serializable> callback);

    /**
     * The callback keeps the receiver taken from this intent, so results always go back to whoever
     * sent the command.
     */
    private <T extends Serializable> TransportService.DataCallbackAsync<T> createCallback(final ResultReceiver receiver) {
        return new TransportService.DataCallbackAsync<T>() {
            @Override
            public void onDataReceived(@Nullable T data) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(TransportService.DataCallbackAsync.RESULT, data);
                receiver.send(TransportServiceReceiver.OK, bundle);
            }

            @Override
            public void onError(@Nullable String errorMessage) {
                Bundle bundle = new Bundle();
                // The message is stored with putSerializable, and the receiver's getString still
                // reads it because Bundle values are looked up by key.
                bundle.putSerializable(TransportService.DataCallbackAsync.MESSAGE, errorMessage);
                receiver.send(TransportServiceReceiver.ERROR, bundle);
            }
        };
    }
}
