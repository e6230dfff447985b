/*
 * Adapts Volley's Response.Listener so that subclasses implement onReceiveResponse instead.
 */
package utils.network;

import com.android.volley.Response;

public abstract class ResponseListenerWrapper implements Response.Listener<Object> {
    @Override
    public void onResponse(Object object) {
        onReceiveResponse(object);
    }

    abstract public void onReceiveResponse(Object object);
}
