/*
 * Wraps one WebSocket connection that routes incoming JSON text to Android Handlers by the
 * message's channel field. connect opens the socket asynchronously. When the library reports it
 * open, onConnected sends a C2S_Enter message holding the saved token and the account. Each text
 * message is parsed; if a handler is registered for its channel, it gets a Message whose obj is
 * the JSONObject, and otherwise only a log line is written. Error and disconnect callbacks go to
 * an optional ChannelListener, and every other library callback is ignored.
 */
package app.helper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppPrefs;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;

public class SocketClient implements WebSocketListener {

    private WebSocketFactory factory = null;
    private WebSocket socket = null;
    /**
     * Holds one handler per channel name; a later registerHandler for the same channel replaces
     * the earlier one.
     */
    private Map<String, Handler> handlers;
    /**
     * Receives the error and disconnect events that SocketClient forwards with their arguments
     * unchanged.
     */
    public interface ChannelListener
    {
        void onMessageError(WebSocket socket, WebSocketException cause, List<WebSocketFrame> frames);
        void onConnectError(WebSocket socket, WebSocketException cause);
        void onFrameError(WebSocket socket, WebSocketException cause, WebSocketFrame frame);
        void onUnexpectedError(WebSocket socket, WebSocketException cause);
        void onError(WebSocket socket, WebSocketException cause);
        void onDisconnect(WebSocket socket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer);
        void onTextMessageError(WebSocket socket, WebSocketException cause, byte[] data);
    }

    private ChannelListener listener;
    private WebSocketAdapter adapter;
    private String account;

    public SocketClient()
    {
        factory = new WebSocketFactory();
        listener = null;
        account = "";
        handlers = new HashMap<String, Handler>();
    }

    public void connect(String account)
    {
        // Stored so that onConnected can send it once the asynchronous connect succeeds.
        this.account = account;
        try {
            // Each call creates a new socket and stores it in the field; 30000 is the connect
            // timeout in milliseconds.
            socket = factory.createSocket("wss://app.example:8006/app", 30000);
            socket.addListener(this);
            // Returns at once; success arrives later in onConnected, and failure in
            // onConnectError, which is forwarded to the listener.
            socket.connectAsynchronously();
            // After the socket opens, a ping is sent every 20 seconds.
            socket.setPingInterval(20000L);
        } catch (IOException e) {
            // If createSocket throws, the field keeps its previous socket, which is null on the
            // first call.
            e.printStackTrace();
        }
    }

    public void disconnect()
    {
        // Handlers are cleared even when no socket exists, so channels must be registered again
        // after any later connect; the ChannelListener stays set.
        clearHandlers();
        if (socket == null) return; // no socket was made
        socket.removeListener(adapter);
        // Starts the close; the listener hears about it later through onDisconnected.
        socket.disconnect();
    }

    public boolean isConnected()
    {
        // Returns false until the asynchronous connect completes and after the socket closes.
        return socket != null && socket.isOpen();
    }

    public void clearHandlers()
    {
        handlers.clear();
    }

    public void send(JSONObject json)
    {
        Log.d("socketsend", json.toString());
        // Throws NullPointerException if connect was never called, because socket is still null.
        socket.sendText(json.toString());
    }

    public void setListener(ChannelListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onFrame(WebSocket socket, WebSocketFrame frame) {

    }

    @Override
    public void onContinuationFrame(WebSocket socket, WebSocketFrame frame) {

    }

    @Override
    public void onBinaryMessage(WebSocket socket, byte[] binary) {

    }

    @Override
    public void onMessageError(WebSocket socket, WebSocketException cause, List<WebSocketFrame> frames) {
        // Each forwarded error is passed on only when a listener is set; with no listener the
        // event is dropped.
        if (null != listener)
            listener.onMessageError(socket, cause, frames);
    }

    @Override
    public void onConnectError(WebSocket socket, WebSocketException cause) {
        if (null != listener)
            listener.onConnectError(socket, cause);
    }

    @Override
    public void onFrameError(WebSocket socket, WebSocketException cause, WebSocketFrame frame) {
        if (null != listener)
            listener.onFrameError(socket, cause, frame);
    }

    @Override
    public void onUnexpectedError(WebSocket socket, WebSocketException cause) {
        if (null != listener)
            listener.onUnexpectedError(socket, cause);
    }

    @Override
    public void onError(WebSocket socket, WebSocketException cause) {
        if (null != listener)
            listener.onError(socket, cause);
    }

    @Override
    public void onDisconnected(WebSocket socket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
        Log.d("socketStat","disconnect" + (closedByServer ? " by server": ""));
        if (null != listener)
            listener.onDisconnect(socket, serverCloseFrame, clientCloseFrame, closedByServer);
    }

    @Override
    public void onSendingHandshake(WebSocket socket, String requestLine, List<String[]> headers) {

    }

    @Override
    public void onTextMessageError(WebSocket socket, WebSocketException cause, byte[] data) {
        if (null != listener)
            listener.onTextMessageError(socket, cause, data);
    }

    @Override
    public void onTextFrame(WebSocket socket, WebSocketFrame frame) {

    }

    @Override
    public void onBinaryFrame(WebSocket socket, WebSocketFrame frame) {

    }

    @Override
    public void onMessageDecompressionError(WebSocket socket, WebSocketException cause, byte[] compressed) {

    }

    @Override
    public void onSendError(WebSocket socket, WebSocketException cause, WebSocketFrame frame) {

    }

    @Override
    public void onCloseFrame(WebSocket socket, WebSocketFrame frame) {

    }

    @Override
    public void onPingFrame(WebSocket socket, WebSocketFrame frame) {

    }

    @Override
    public void onPongFrame(WebSocket socket, WebSocketFrame frame) {

    }

    @Override
    public void onSendingFrame(WebSocket socket, WebSocketFrame frame) {

    }

    @Override
    public void onTextMessage(WebSocket socket, String text) {
        Log.d("socketreceive", text);
        // Text that is not a JSON object only prints the caught JSONException and reaches no
        // handler.
        try {
            JSONObject json = new JSONObject(text);
            String  channel;
            if (json.has("channel"))
            {
                channel = json.getString("channel");
                // An empty channel, or one with no handler, falls through to the socketError log
                // with " not registered" appended to the name.
                if (!channel.isEmpty() && handlers.containsKey(channel)) {
                    // A new Message is made for each delivery, and the Handler receives the whole
                    // JSONObject, including its channel field.
                    Message msg = new Message();
                    msg.obj = json;
                    handlers.get(channel).sendMessage(msg);
                    // Returning here skips the error log below.
                    return;
                }
                channel += " not registered";
            } else {
                channel = "no channel";
            }
            Log.d("socketError", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStateChanged(WebSocket socket, WebSocketState newState) {

    }

    @Override
    public void onConnected(WebSocket socket, Map<String, List<String>> headers) {
        // Runs after every successful open, so each connect call sends the enter message again
        // with the current token.
        try {
            JSONObject json = new JSONObject();
            json.put("channel", "C2S_Enter");
            json.put("token", AppPrefs.getInstance().getToken());
            json.put("account", account);
            // the message carries the token, so only its channel is logged
            Log.d("socketsend", "C2S_Enter");
            this.socket.sendText(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFrameSent(WebSocket socket, WebSocketFrame frame) {

    }

    @Override
    public void onFrameUnsent(WebSocket socket, WebSocketFrame frame) {

    }

    @Override
    public void handleCallbackError(WebSocket socket, Throwable error) {

    }

    @Override
    public void onTextMessage(WebSocket socket, byte[] data) {

    }

    @Override
    public void onThreadCreated(WebSocket socket, ThreadType type, Thread thread) {

    }

    @Override
    public void onThreadStarted(WebSocket socket, ThreadType type, Thread thread) {

    }

    @Override
    public void onThreadStopping(WebSocket socket, ThreadType type, Thread thread) {

    }

    /**
     * Registrations last until disconnect or clearHandlers; a message whose channel has no handler
     * yet is only logged.
     */
    public void registerHandler(String channel, Handler handler) {
        handlers.put(channel, handler);
    }

}
