package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * An {@link AsyncEndpoint} that hands everything to another one; subclasses change what they need.
 */
public class FilterAsyncEndpoint implements AsyncEndpoint {
    /** The endpoint that does the work. */
    AsyncEndpoint real;

    /**
     * @param real the endpoint that does the work
     */
    public FilterAsyncEndpoint(AsyncEndpoint real) {
        this.real = real;
    }

    public void beginConnect(String host, int port, AsyncIOListener lst) throws UnknownHostException {
        real.beginConnect(host, port, lst);
    }

    public void beginConnect(InetAddress address, int port, AsyncIOListener lst) {
        real.beginConnect(address, port, lst);
    }

    public int beginRead(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException {
        return real.beginRead(buf, off, len, lst);
    }

    public int beginWrite(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException {
        return real.beginWrite(buf, off, len, lst);
    }

    public boolean beginReadFully(byte[] buf, AsyncIOListener lst) throws IOException {
        return real.beginReadFully(buf, lst);
    }

    public boolean beginReadFully(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException {
        return real.beginReadFully(buf, off, len, lst);
    }

    public boolean beginWriteFully(byte[] buf, AsyncIOListener lst) throws IOException {
        return real.beginWriteFully(buf, lst);
    }

    public boolean beginWriteFully(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException {
        return real.beginWriteFully(buf, off, len, lst);
    }

    public void unread(byte[] buf, int off, int len) {
        real.unread(buf, off, len);
    }

    public void beginClose(AsyncIOListener lst) {
        real.beginClose(lst);
    }

    public int getTimeout() {
        return real.getTimeout();
    }

    public void setTimeout(int to) {
        real.setTimeout(to);
    }

    public int getLinger() throws SocketException {
        return real.getLinger();
    }

    public void setLinger(int linger) throws SocketException {
        real.setLinger(linger);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return real.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        real.setTcpNoDelay(on);
    }

    public InetAddress getInetAddress() {
        return real.getInetAddress();
    }

    public int getPort() {
        return real.getPort();
    }

    public InetAddress getLocalAddress() {
        return real.getLocalAddress();
    }

    public int getLocalPort() {
        return real.getLocalPort();
    }

    public String getCalledName() {
        return real.getCalledName();
    }

    public int getCalledPort() {
        return real.getCalledPort();
    }

    public boolean isConnected() {
        return real.isConnected();
    }

    public boolean isSecure() {
        return real.isSecure();
    }

    public boolean isFullDuplex() {
        return real.isFullDuplex();
    }

    public String getTunnelingMethod() {
        return real.getTunnelingMethod();
    }

    public String getCipher() {
        return real.getCipher();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + real + ")";
    }
}
