/*
 * Answers the credential provider's questions about the example host's environment.
 * trustCertificate works in two steps. First, a probe TLS handshake uses a trust manager that only
 * records the chain the server presents. Then it installs a new default HttpsURLConnection socket
 * factory whose HostTrustManager accepts any leaf certificate in the shared static set and passes
 * every other chain to the JVM's default trust manager. Because that set is static and checked at
 * each handshake, certificates trusted by earlier calls stay trusted after a later call installs
 * its factory. getServerSettings reads system properties on every call, so it sees the port
 * ExampleHost publishes after binding.
 */
package com.me.example;

import com.me.cp.PAMHelper;
import com.me.cp.pojo.AppServerSettings;
import com.me.cp.pojo.PAMTestConnectionResult;
import com.me.cp.pojo.ProxyProperties;

import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The example host's services for the credential provider: no proxy, trust in the certificate
 * that the password manager presents, the address where the host serves CPServlet (the system
 * properties cp.example.host and cp.example.port, localhost:8080 by default) and failure notices
 * in the log.
 */
public class ExamplePAMHelper implements PAMHelper
{
    private static final Logger LOGGER = Logger.getLogger(ExamplePAMHelper.class.getName());

    /**
     * Shared by all instances and every HostTrustManager. It is a concurrent set, so
     * trustCertificate can add while other threads are in a handshake. Certificate equality
     * compares encoded bytes, so adding the same certificate twice keeps one entry.
     */
    private static final Set<X509Certificate> trusted_certificates = ConcurrentHashMap.newKeySet();

    @Override
    public ProxyProperties getProxySettings()
    {
        return new ProxyProperties(false, null, null, null, null);
    }

    /**
     * Makes this JVM's HTTPS connections trust the certificate that the server at the URL
     * presents, besides the certificates the JVM trusts already. A server it cannot reach is
     * logged.
     */
    @Override
    public void trustCertificate(String url)
    {
        try
        {
            URL server_url = new URL(url);
            int port = server_url.getPort() > 0 ? server_url.getPort() : server_url.getDefaultPort();
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust material. Its first
            // trust manager is the fallback for every HostTrustManager made here.
            factory.init((KeyStore) null);
            X509TrustManager jvm_trust = (X509TrustManager) factory.getTrustManagers()[0];
            // A one-element array, so the anonymous trust manager below can hand the chain back
            // out of the handshake.
            X509Certificate[][] presented = new X509Certificate[1][];
            SSLContext probe_context = SSLContext.getInstance("TLS");
            // This override records the chain and throws nothing, so the probe handshake completes
            // even for a certificate the JVM would reject.
            probe_context.init(null, new TrustManager[]{new HostTrustManager(jvm_trust) {
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String auth_type)
                {
                    presented[0] = chain;
                }
            }}, null);
            try (SSLSocket socket = (SSLSocket) probe_context.getSocketFactory().createSocket())
            {
                // Connecting and the handshake reads each time out after 10000 ms. A timeout or a
                // refused connection lands in the catch below, and nothing is added to the set.
                socket.connect(new InetSocketAddress(server_url.getHost(), port), 10000);
                socket.setSoTimeout(10000);
                socket.startHandshake();
            }
            // Only the leaf certificate, index 0 of the chain, is kept. HostTrustManager also
            // looks only at index 0.
            trusted_certificates.add(presented[0][0]);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new HostTrustManager(jvm_trust)}, null);
            // Applies to HttpsURLConnections created from now on in this JVM.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            LOGGER.info("Trusting the certificate of " + server_url.getHost() + ":" + port + " : " + presented[0][0].getSubjectX500Principal());
        }
        catch (Exception e)
        {
            // Failures are logged, not thrown, so the caller is not told whether the certificate
            // was added.
            LOGGER.warning("Unable to trust the certificate of " + url + " : " + e);
        }
    }

    @Override
    public DocumentBuilder getDocumentBuilder()
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            // Rethrown unchecked because this method declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public AppServerSettings getServerSettings()
    {
        // Read on each call. ExampleHost.start sets cp.example.port to the bound port, so after
        // starting on port 0 and binding, say, 41234, this returns localhost:41234. Before that,
        // or with a non-numeric value, Integer.getInteger falls back to 8080.
        return new AppServerSettings(System.getProperty("cp.example.host", "localhost"), Integer.getInteger("cp.example.port", 8080));
    }

    @Override
    public void notifyConnectionFailure(PAMTestConnectionResult connectionResult)
    {
        LOGGER.severe("Connection to the password manager failed : " + connectionResult.getMessage());
    }

    /**
     * Trusts what the JVM trusts, and the certificates trusted through trustCertificate.
     */
    private static class HostTrustManager implements X509TrustManager
    {
        private final X509TrustManager jvm_trust;

        HostTrustManager(X509TrustManager jvm_trust)
        {
            this.jvm_trust = jvm_trust;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String auth_type) throws CertificateException
        {
            jvm_trust.checkClientTrusted(chain, auth_type);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String auth_type) throws CertificateException
        {
            // A chain whose leaf was added through trustCertificate is accepted here. Any other
            // chain must pass the JVM's trust manager, which rejects it by throwing
            // CertificateException.
            if (!trusted_certificates.contains(chain[0]))
            {
                jvm_trust.checkServerTrusted(chain, auth_type);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return jvm_trust.getAcceptedIssuers();
        }
    }
}
