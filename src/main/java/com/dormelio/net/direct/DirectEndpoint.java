package com.dormelio.net.direct;

import com.dormelio.net.ProxyEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A direct connection: an endpoint over a new socket to the host.
 */
public class DirectEndpoint extends ProxyEndpoint {
    /**
     * Connects to a host.
     *
     * @param host the host
     * @param port its port
     * @throws IOException if the connection fails
     */
    public DirectEndpoint(String host, int port) throws IOException {
        super(new Socket(host, port));
    }

    /**
     * Connects to an address.
     *
     * @param addr the address
     * @param port its port
     * @throws IOException if the connection fails
     */
    public DirectEndpoint(InetAddress addr, int port) throws IOException {
        super(new Socket(addr, port));
    }

    /**
     * Connects to a host from a local address and port.
     *
     * @param host the host
     * @param port its port
     * @param localAddr the local address
     * @param localPort the local port
     * @throws IOException if the connection fails
     */
    public DirectEndpoint(String host, int port, InetAddress localAddr, int localPort) throws IOException {
        super(new Socket(host, port, localAddr, localPort));
    }

    /**
     * Connects to an address from a local address and port.
     *
     * @param addr the address
     * @param port its port
     * @param localAddr the local address
     * @param localPort the local port
     * @throws IOException if the connection fails
     */
    public DirectEndpoint(InetAddress addr, int port, InetAddress localAddr, int localPort) throws IOException {
        super(new Socket(addr, port, localAddr, localPort));
    }
}
