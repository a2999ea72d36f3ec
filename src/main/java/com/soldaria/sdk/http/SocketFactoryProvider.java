/*
 * Presents the platform's SSLCertificateSocketFactory as a plain javax SSLSocketFactory.
 * createDefault is the only way to make one, and each overridden method passes its arguments
 * unchanged to that delegate and returns its result.
 */
package com.soldaria.sdk.http;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Passes every call to the platform's SSLCertificateSocketFactory, built with the handshake
 * timeout and the optional session cache.
 */
public class SocketFactoryProvider extends SSLSocketFactory {

    /**
     * Set once by the private constructor and never replaced.
     */
    private final SSLSocketFactory delegate;

    private SocketFactoryProvider(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * timeoutMillis bounds the TLS handshake; a null cache means sessions are not cached between
     * connections.
     */
    public static SocketFactoryProvider createDefault(int timeoutMillis, SSLSessionCache orNull) {
        return new SocketFactoryProvider(
                SSLCertificateSocketFactory.getDefault(timeoutMillis, orNull));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Puts TLS over an already connected socket; autoClose decides whether closing the TLS socket
     * also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
//end of class SocketFactoryProvider
