/*
 * Wraps another SSL socket factory and hands back its sockets with every TLS protocol they support
 * switched on. Each createSocket variant forwards its arguments unchanged to the delegate and
 * passes the new socket through enableTls before returning it. The cipher suite queries are
 * answered by the delegate alone, so only the enabled protocols differ from what the delegate
 * would give.
 */
package s1;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Makes its sockets with the delegate and enables every TLS version they support on them. */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Builds every socket and answers the cipher suite queries; this class keeps no other state.
     */
    private final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Changes SSL sockets in place and returns the same object; any other socket comes back
     * untouched.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                // Only names with the TLS prefix are kept, so supported {SSLv3, TLSv1, TLSv1.2}
                // becomes enabled {TLSv1, TLSv1.2}, and names such as SSLv3 or SSLv2Hello are
                // dropped.
                if (protocol.startsWith("TLS")) {
                    protocols.add(protocol);
                }
            }
            // This replaces the socket's enabled list with the filtered one, so protocols the
            // delegate enabled by default but that lack the TLS prefix are turned off.
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers over the already connected socket s; autoClose decides whether closing the
        // returned socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
