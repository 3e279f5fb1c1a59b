/*
 * Abstract Handler whose subclasses fetch data for a message, then process it, or process a typed
 * error.
 */
package im.onetoone.android.onetoone.services;

import android.os.Handler;
import android.os.Message;

public abstract class NetworkServiceHandler<D, E> extends Handler {

    protected abstract D requestNetworkData(Message msg) throws Exception;

    protected abstract void processNetworkData(Message msg, D data) throws Exception;

    protected abstract void processNetworkError(Message msg, E error);
}
