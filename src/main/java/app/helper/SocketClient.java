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
import v7.h0_2;
import v7.i0_2;
import v7.k0_2;
import v7.m0_2;
import v7.n0_2;
import v7.p0_2;
import v7.r0_2;

public class SocketClient implements p0_2 {

    private m0_2 factory = null;
    private h0_2 socket = null;
    private Map<String, Handler> handlers;
    public interface ChannelListener
    {
        void onEvent(h0_2 socket, k0_2 eventPacket, List<n0_2> ackWait);
        void onConnect(h0_2 socket, k0_2 connPacket);
        void onEventAck(h0_2 socket, k0_2 ackPacket, n0_2 closed);
        void onDisconnectPacket(h0_2 socket, k0_2 connPacket);
        void onError(h0_2 socket, k0_2 errPacket);
        void onDisconnect(h0_2 socket, n0_2 accepted, n0_2 closed, boolean byServer);
        void onBinary(h0_2 socket, k0_2 binPacket, byte[] data);
    }

    private ChannelListener listener;
    private i0_2 options;
    private String account;

    public SocketClient()
    {
        factory = new m0_2();
        listener = null;
        account = "";
        handlers = new HashMap<String, Handler>();
    }

    public void connect(String account)
    {
        this.account = account;
        try {
            socket = factory.d("ws://app.example:8006/app", 30000);
            socket.b(this);
            socket.f();
            socket.O(20000L);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void reconnect()
    {
        clearHandlers();
        socket.J(options);
        socket.g();
    }

    public boolean isConnected()
    {
        return socket.z();
    }

    public void clearHandlers()
    {
        handlers.clear();
    }

    public void send(JSONObject json)
    {
        Log.d("socketsend", json.toString());
        socket.L(json.toString());
    }

    public void setListener(ChannelListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void a(h0_2 socket, n0_2 consumed) {

    }

    @Override
    public void b(h0_2 socket, n0_2 accepted) {

    }

    @Override
    public void c(h0_2 socket, byte[] binary) {

    }

    @Override
    public void d(h0_2 socket, k0_2 acquiredEvent, List<n0_2> notAcknowledged) {
        if (null != listener)
            listener.onEvent(socket, acquiredEvent, notAcknowledged);
    }

    @Override
    public void e(h0_2 socket, k0_2 conn) {
        if (null != listener)
            listener.onConnect(socket, conn);
    }

    @Override
    public void f(h0_2 socket, k0_2 acquiredAck, n0_2 expected) {
        if (null != listener)
            listener.onEventAck(socket, acquiredAck, expected);
    }

    @Override
    public void g(h0_2 socket, k0_2 conn) {
        if (null != listener)
            listener.onDisconnectPacket(socket, conn);
    }

    @Override
    public void h(h0_2 socket, k0_2 errorPkt) {
        if (null != listener)
            listener.onError(socket, errorPkt);
    }

    @Override
    public void i(h0_2 socket, n0_2 accepted, n0_2 closed, boolean byRemote) {
        Log.d("socketStat","disconnect" + (byRemote ? " by server": ""));
        if (null != listener)
            listener.onDisconnect(socket, accepted, closed, byRemote);
    }

    @Override
    public void j(h0_2 socket, String reason, List<String[]> props) {

    }

    @Override
    public void k(h0_2 socket, k0_2 inPacket, byte[] binData) {
        if (null != listener)
            listener.onBinary(socket, inPacket, binData);
    }

    @Override
    public void l(h0_2 socket, n0_2 newGenerated) {

    }

    @Override
    public void m(h0_2 socket, n0_2 updated) {

    }

    @Override
    public void n(h0_2 socket, k0_2 creator, byte[] optionalBinary) {

    }

    @Override
    public void o(h0_2 socket, k0_2 outPacket, n0_2 totalSequence) {

    }

    @Override
    public void p(h0_2 socket, n0_2 sent) {

    }

    @Override
    public void q(h0_2 socket, n0_2 acknowledged) {

    }

    @Override
    public void r(h0_2 socket, n0_2 forwared) {

    }

    @Override
    public void s(h0_2 socket, n0_2 forwardedEvent) {

    }

    @Override
    public void t(h0_2 socket, String inText) {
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
    public void u(h0_2 socket, r0_2 pingPacket) {

    }

    @Override
    public void v(h0_2 socket, Map<String, List<String>> headers) {
        try {
            JSONObject json = new JSONObject();
            json.put("channel", "C2S_Enter");
            json.put("token", AppPrefs.getInstance().getToken());
            json.put("account", account);
            // the message carries the token, so only its channel is logged
            Log.d("socketsend", "C2S_Enter");
            this.socket.L(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void w(h0_2 socket, n0_2 sent) {

    }

    @Override
    public void x(h0_2 socket, n0_2 confirmed) {

    }

    @Override
    public void y(h0_2 socket, Throwable error) {

    }

    public void registerHandler(String channel, Handler handler) {
        handlers.put(channel, handler);
    }

}
