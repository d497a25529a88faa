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
    private Map<String, Handler> handlers;
    public interface ChannelListener
    {
        void onEvent(WebSocket socket, WebSocketException eventPacket, List<WebSocketFrame> ackWait);
        void onConnect(WebSocket socket, WebSocketException connPacket);
        void onEventAck(WebSocket socket, WebSocketException ackPacket, WebSocketFrame closed);
        void onDisconnectPacket(WebSocket socket, WebSocketException connPacket);
        void onError(WebSocket socket, WebSocketException errPacket);
        void onDisconnect(WebSocket socket, WebSocketFrame accepted, WebSocketFrame closed, boolean byServer);
        void onBinary(WebSocket socket, WebSocketException binPacket, byte[] data);
    }

    private ChannelListener listener;
    private WebSocketAdapter options;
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
        this.account = account;
        try {
            socket = factory.createSocket("wss://app.example:8006/app", 30000);
            socket.addListener(this);
            socket.connectAsynchronously();
            socket.setPingInterval(20000L);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void reconnect()
    {
        clearHandlers();
        if (socket == null) return; // no socket was made
        socket.removeListener(options);
        socket.disconnect();
    }

    public boolean isConnected()
    {
        return socket != null && socket.isOpen();
    }

    public void clearHandlers()
    {
        handlers.clear();
    }

    public void send(JSONObject json)
    {
        Log.d("socketsend", json.toString());
        socket.sendText(json.toString());
    }

    public void setListener(ChannelListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onFrame(WebSocket socket, WebSocketFrame consumed) {

    }

    @Override
    public void onContinuationFrame(WebSocket socket, WebSocketFrame accepted) {

    }

    @Override
    public void onBinaryMessage(WebSocket socket, byte[] binary) {

    }

    @Override
    public void onMessageError(WebSocket socket, WebSocketException acquiredEvent, List<WebSocketFrame> notAcknowledged) {
        if (null != listener)
            listener.onEvent(socket, acquiredEvent, notAcknowledged);
    }

    @Override
    public void onConnectError(WebSocket socket, WebSocketException conn) {
        if (null != listener)
            listener.onConnect(socket, conn);
    }

    @Override
    public void onFrameError(WebSocket socket, WebSocketException acquiredAck, WebSocketFrame expected) {
        if (null != listener)
            listener.onEventAck(socket, acquiredAck, expected);
    }

    @Override
    public void onUnexpectedError(WebSocket socket, WebSocketException conn) {
        if (null != listener)
            listener.onDisconnectPacket(socket, conn);
    }

    @Override
    public void onError(WebSocket socket, WebSocketException errorPkt) {
        if (null != listener)
            listener.onError(socket, errorPkt);
    }

    @Override
    public void onDisconnected(WebSocket socket, WebSocketFrame accepted, WebSocketFrame closed, boolean byRemote) {
        Log.d("socketStat","disconnect" + (byRemote ? " by server": ""));
        if (null != listener)
            listener.onDisconnect(socket, accepted, closed, byRemote);
    }

    @Override
    public void onSendingHandshake(WebSocket socket, String reason, List<String[]> props) {

    }

    @Override
    public void onTextMessageError(WebSocket socket, WebSocketException inPacket, byte[] binData) {
        if (null != listener)
            listener.onBinary(socket, inPacket, binData);
    }

    @Override
    public void onTextFrame(WebSocket socket, WebSocketFrame newGenerated) {

    }

    @Override
    public void onBinaryFrame(WebSocket socket, WebSocketFrame updated) {

    }

    @Override
    public void onMessageDecompressionError(WebSocket socket, WebSocketException creator, byte[] optionalBinary) {

    }

    @Override
    public void onSendError(WebSocket socket, WebSocketException outPacket, WebSocketFrame totalSequence) {

    }

    @Override
    public void onCloseFrame(WebSocket socket, WebSocketFrame sent) {

    }

    @Override
    public void onPingFrame(WebSocket socket, WebSocketFrame acknowledged) {

    }

    @Override
    public void onPongFrame(WebSocket socket, WebSocketFrame forwared) {

    }

    @Override
    public void onSendingFrame(WebSocket socket, WebSocketFrame forwardedEvent) {

    }

    @Override
    public void onTextMessage(WebSocket socket, String inText) {
        Log.d("socketreceive", inText);
        try {
            JSONObject json = new JSONObject(inText);
            String  channel;
            if (json.has("channel"))
            {
                channel = json.getString("channel");
                if (!channel.isEmpty() && handlers.containsKey(channel)) {
                    Message msg = new Message();
                    msg.obj = json;
                    handlers.get(channel).sendMessage(msg);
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
    public void onStateChanged(WebSocket socket, WebSocketState pingPacket) {

    }

    @Override
    public void onConnected(WebSocket socket, Map<String, List<String>> headers) {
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
    public void onFrameSent(WebSocket socket, WebSocketFrame sent) {

    }

    @Override
    public void onFrameUnsent(WebSocket socket, WebSocketFrame confirmed) {

    }

    @Override
    public void handleCallbackError(WebSocket socket, Throwable error) {

    }

    @Override
    public void onTextMessage(WebSocket socket, byte[] inData) {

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

    public void registerHandler(String channel, Handler handler) {
        handlers.put(channel, handler);
    }

}
