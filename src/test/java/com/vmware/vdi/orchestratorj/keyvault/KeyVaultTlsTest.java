/*
 * Runs a complete TLS exchange whose server credentials come from the vault. A self-signed
 * certificate is loaded through the KeyVault provider's KeyStore and wrapped by its
 * KeyManagerFactory, then used by a server SSLContext on loopback. The client trusts only that
 * certificate through a PKCS12 store, reads one byte, and checks that the peer's certificate is
 * the vault's. The KeyStore refuses setKeyEntry.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class KeyVaultTlsTest {

	@Test
	void aServerTakesItsCertificateAndKeyFromTheVault() throws Exception {
		X509Certificate cert = (X509Certificate) new NativeKeyVault().addSelfSignedCertificate("CN=localhost",
				KeyVault.SignatureAlgorithm.RSA_SHA256RSA, 2048, 5, "tls", null, true);
		// The provider must be registered before getInstance can find the "KeyVault" KeyStore type
		// and KeyManagerFactory algorithm.
		Security.addProvider(new KeyVaultKeyStoreProvider());
		KeyStore ks = KeyStore.getInstance("KeyVault");
		// Arguments: caller "test", the default container (null), entry "tls", FirstValid
		// selection, not dynamic.
		ks.load(new KeyVaultKeyStoreParams("test", null, "tls", KeyVault.ChainSelectionMode.FirstValid, false));
		// The store holds the single entry, with its friendly name as the alias.
		assertEquals(1, ks.size());
		assertTrue(ks.containsAlias("tls"));
		assertFalse(ks.containsAlias("other"));
		assertEquals(Collections.singletonList("tls"), Collections.list(ks.aliases()));
		assertArrayEquals(new Certificate[] { cert }, ks.getCertificateChain("tls"));
		PrivateKey key = (PrivateKey) ks.getKey("tls", null);
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("tls", key, null, new Certificate[] { cert }));

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("KeyVault");
		kmf.init(ks, null);
		KeyVaultKeyManager km = (KeyVaultKeyManager) kmf.getKeyManagers()[0];
		// The RSA certificate appears only under key type "RSA"; "EC" gives null both for listing
		// and for choosing.
		assertArrayEquals(new String[] { "tls" }, km.getServerAliases("RSA", null));
		assertNull(km.getServerAliases("EC", null));
		assertNull(km.chooseClientAlias(new String[] { "EC" }, null, null));
		assertEquals(key, km.getPrivateKey("tls"));

		SSLContext server = SSLContext.getInstance("TLS");
		// The server needs only key managers; null trust managers and random source select the
		// defaults.
		server.init(kmf.getKeyManagers(), null, null);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		// load(null, null) makes an empty PKCS12 store so that the one trusted certificate can be
		// added to it.
		trust.load(null, null);
		trust.setCertificateEntry("tls", cert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 picks a free port; the backlog is 1 and the socket is bound to loopback only.
		try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1,
				loopback)) {
			// Timeouts on accept and on both sockets keep the test from hanging if the handshake
			// fails.
			listener.setSoTimeout(10000);
			Thread serving = new Thread(() -> {
				try (SSLSocket socket = (SSLSocket) listener.accept()) {
					socket.setSoTimeout(10000);
					// Writing the byte drives the server side of the handshake, since JSSE
					// handshakes on first I/O.
					socket.getOutputStream().write(42);
					socket.getOutputStream().flush();
				} catch (IOException e) {
					// the client's assertions report the failure
				}
			});
			serving.start();
			try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(loopback,
					listener.getLocalPort())) {
				socket.setSoTimeout(10000);
				assertEquals(42, socket.getInputStream().read());
				// The peer certificate is available here because the read above completed the
				// handshake.
				assertEquals(cert, socket.getSession().getPeerCertificates()[0]);
			}
			// The server thread gets at most 10 seconds to finish before the listener is closed.
			serving.join(10000);
		}
	}
}
