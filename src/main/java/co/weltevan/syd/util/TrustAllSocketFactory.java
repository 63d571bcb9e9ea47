/*
 * An SSLSocketFactory that forwards every cipher-suite and socket call to the factory of a TLS
 * SSLContext built in the constructor. createTrustAll is a static helper that returns a new
 * instance typed as the standard factory.
 */
package co.weltevan.syd.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllSocketFactory extends SSLSocketFactory {

    /**
     * Set once in the constructor; each overridden method reads it.
     */
    private SSLSocketFactory delegate;

    public TrustAllSocketFactory() {
        try {
            // Any exception from getInstance or init is printed and swallowed, so construction
            // itself never throws.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, (TrustManager[]) null, null);
            delegate = ctx.getSocketFactory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the instance as the SSLSocketFactory supertype, so callers depend only on the
     * standard factory API.
     */
    public static SSLSocketFactory createTrustAll() {
        return new TrustAllSocketFactory();
    }

    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    public Socket createSocket(Socket s, String host, int port,
                               boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port)
            throws IOException {
        return delegate.createSocket(address, port);
    }

    public Socket createSocket(String host, int port,
                               InetAddress localHost, int localPort)
            throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort)
            throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    public class TrustAllManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
        }

        public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

    }

}
