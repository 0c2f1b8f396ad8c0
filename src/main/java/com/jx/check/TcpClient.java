/*
 * run connects, then blocks reading UTF-8 lines and broadcasts each one, limited to this app's
 * package, until the server closes the stream or an error ends it. send writes on the same socket.
 */
package com.jx.check;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 与检票服务器的TCP连接：收到的每一行以广播"tcpClientReceiver"发出，send发送一帧
 */
public class TcpClient implements Runnable {

    /**
     * Static, so it shows whatever the last running instance set or cleared. It is true from
     * connect until the read loop ends.
     */
    public static boolean isServiceConnect = false;

    private final String ip;
    private final Integer port;
    private OutputStream out;

    public TcpClient(String ip, Integer port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void run() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 5000);
            out = socket.getOutputStream();
            isServiceConnect = true;
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                Intent intent = new Intent("tcpClientReceiver");
                intent.setPackage(MyApplication.getAppContext().getPackageName());
                intent.putExtra("tcpClientReceiver", line);
                MyApplication.getAppContext().sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isServiceConnect = false;
    }

    /**
     * Writes msg exactly as given and adds no line end. Returns false before run has connected,
     * while out is still null, or once the socket has failed.
     */
    public boolean send(String msg) {
        try {
            out.write(msg.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
