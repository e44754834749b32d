/*
 * Opens a TCP socket to a host and port and reports the outcome as an integer code; callers take
 * the streams from getSocket. disconnect closes the socket and waits briefly.
 */
package com.solrevio.dicomservice;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class TCPConnectionManager {
    /**
     * Result codes of connect; EXCEPTION_SOCKET_TIME_OUT and EXCEPTION_CONNECT share the value 3.
     */
    static final int EXCEPTION_GENERAL = 1;
    static final int EXCEPTION_UNKNOWN_HOST_EXCEPTION = 2;
    static final int EXCEPTION_SOCKET_TIME_OUT = 3;
    static final int NORMAL = 0;
    static final int EXCEPTION_CONNECT = 3;
    private Socket mSocket;

    public Socket getSocket() {
        return mSocket;
    }

    /**
     * Returns NORMAL once the socket is connected; on failure mSocket keeps its earlier value.
     */
    public int connect(String ip, int port) {

        int result = NORMAL;
        try {
            mSocket = new Socket(ip, port);
            // Reads block at most 600000 ms (ten minutes) before throwing SocketTimeoutException.
            mSocket.setSoTimeout(600000);
            InetSocketAddress endPoint = new InetSocketAddress(ip, port);
            endPoint.isUnresolved();
        } catch (UnknownHostException uhe) {
            Log.d("network", "tcp setsocket :" + uhe.toString());
            result = EXCEPTION_UNKNOWN_HOST_EXCEPTION;
        } catch (SocketTimeoutException ste) {
            Log.d("network", "tcp setsocket :" + ste.toString());
            result = EXCEPTION_SOCKET_TIME_OUT;
        } catch (ConnectException ce) {
            Log.d("network", "tcp setsocket :" + ce.toString());
            result = EXCEPTION_SOCKET_TIME_OUT;
        } catch (IOException e) {
            Log.d("network", "tcp setsocket :" + e.toString());
            result = EXCEPTION_GENERAL;
        }

        return result;
    }

    /**
     * Waits 500 ms after closing and returns true even when close threw.
     */
    public boolean disconnect() {

        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d("network", "tcp disconnect");
        return true;
    }

}
