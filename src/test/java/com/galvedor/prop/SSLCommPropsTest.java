/*
 * Checks that SSLCommProps asks its CertificateUI callback about a certificate it does not yet
 * trust, fails the handshake on a refusal, and stops asking once the certificate has been trusted.
 * A fresh self-signed key pair is created with keytool in a temporary PKCS12 store and served over
 * TLS on the loopback address. Each handshake opens a new SocketCommNIO with an engine made by the
 * same props and reports the first connected or error event.
 */
package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.Worker;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.zaltenex.ssl.CertificateUI;

import host.StandInHost;

class SSLCommPropsTest {
	/**
	 * Shared by every handshake, and each call takes exactly one event from it.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * Counts how often the callback was asked, and holds the answer the callback gives.
	 */
	private int questions;
	private boolean answer;

	@Test
	void untrustedCertificateIsAskedAboutUntilTrustedThenRemembered(@TempDir Path dir) throws Exception {
		String ks = dir.resolve("host.p12").toString();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "host", "-keyalg",
				"RSA", "-dname", "CN=localhost", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
		// A non-zero exit means keytool failed, so the store would not exist.
		assertEquals(0, p.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		Worker worker = new Worker("SSLCommPropsTest");
		try (ServerSocket host = StandInHost.serve(ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress()))) {
			SSLCommProps props = new SSLCommProps();
			props.setCallback(new CertificateUI(null) {
				@Override
				public boolean trust(String peerName, X509Certificate cert, String fingerprint) {
					questions++;
					return answer;
				}
			});
			// The callback refuses, so the first handshake ends in an error.
			assertEquals("error", handshake(props, host.getLocalPort(), worker));
			answer = true;
			assertEquals("connected", handshake(props, host.getLocalPort(), worker));
			assertEquals("connected", handshake(props, host.getLocalPort(), worker));
			// Two questions for three handshakes: the second handshake trusted the certificate,
			// and the third connected without asking.
			assertEquals(2, questions);
		} finally {
			worker.shutdown();
		}
	}

	private String handshake(SSLCommProps props, int port, Worker worker) throws Exception {
		SocketCommNIO comm = new SocketCommNIO("localhost", port, null, worker, new SocketCommListener() {
			public void onCommOpen(SocketCommNIO c) {
			}

			public void onCommState(SocketCommNIO c) {
			}

			public void onCommConnected(SocketCommNIO c) {
				events.add("connected");
			}

			public void onCommData(SocketCommNIO c, ByteBuffer buffer) {
			}

			public void onCommError(SocketCommNIO c, IOException e) {
				events.add("error");
			}

			public void onCommTimeout(SocketCommNIO c, boolean closed) {
			}

			public void onCommClosed(SocketCommNIO c) {
			}
		}, false, props.createClientSSLEngine("localhost"));
		comm.open();
		// Returns null after ten seconds without an event, which then fails the caller's
		// assertEquals.
		String result = events.poll(10, TimeUnit.SECONDS);
		comm.close(false);
		return result;
	}
}
