package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a request to the KDCs of a realm, in the order the configuration lists them,
 * and returns the first reply. A request goes by UDP; it goes again by TCP, each message
 * after its 4-byte length (RFC 4120 7.2.2), when the reply does not fit a datagram or is
 * the error KRB_ERR_RESPONSE_TOO_BIG.
 */
class KdcComm {

    private static final int DEFAULT_PORT = 88;
    private static final int KRB_ERR_RESPONSE_TOO_BIG = 52;
    private static final int TIMEOUT = 30 * 1000;

    private final String realm;

    KdcComm(String realm) {
        this.realm = realm;
    }

    /** Returns the reply of the first KDC that answers; raises the error of the last one when none does. */
    byte[] send(byte[] request) throws KrbException, IOException {
        String[] kdcs = Config.getInstance().getKdcList(realm);
        if (kdcs.length == 0)
            throw new KrbException(29);
        IOException failure = null;
        for (String kdc : kdcs) {
            int colon = kdc.lastIndexOf(':');
            String host = colon < 0 ? kdc : kdc.substring(0, colon);
            int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(kdc.substring(colon + 1));
            try {
                byte[] reply = sendUdp(host, port, request);
                return reply != null && !tooBig(reply) ? reply : sendTcp(host, port, request);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    /** The reply datagram, or null when it filled the whole buffer and so may be cut short. */
    private static byte[] sendUdp(String host, int port, byte[] request) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            socket.connect(new InetSocketAddress(host, port));
            socket.send(new DatagramPacket(request, request.length));
            DatagramPacket reply = new DatagramPacket(new byte[65536], 65536);
            socket.receive(reply);
            if (reply.getLength() == reply.getData().length)
                return null;
            byte[] bytes = new byte[reply.getLength()];
            System.arraycopy(reply.getData(), 0, bytes, 0, bytes.length);
            return bytes;
        }
    }

    private static byte[] sendTcp(String host, int port, byte[] request) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return reply;
        }
    }

    private static boolean tooBig(byte[] reply) throws KrbException, IOException {
        DerValue der = new DerValue(reply);
        return der.isApplication((byte)KRBError.KRB_ERROR) && new KRBError(der).errorCode == KRB_ERR_RESPONSE_TOO_BIG;
    }
}
