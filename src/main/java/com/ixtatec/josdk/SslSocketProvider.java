/*
 * Builds TLS socket factories for HttpApi's connections. Each createSocketFactory call creates a
 * new TrustManagerFactory of the default algorithm and a new SSLContext. The enum's single
 * constant makes the provider a singleton.
 */
package com.ixtatec.josdk;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public enum SslSocketProvider {
    INSTANCE();

    private KeyStore keyStore = null;

    // Always null, so the platform's default trust store is used
    private KeyStore getKeyStore() {
        return keyStore;
    }

    public SSLSocketFactory createSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        final KeyStore keystore = getKeyStore();
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keystore);

        final SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered. A null SecureRandom makes the
        // context use its default source.
        context.init(null, tmf.getTrustManagers(), null);

        return context.getSocketFactory();
    }

}
