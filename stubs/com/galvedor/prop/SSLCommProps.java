// Replacement of the missing runtime library's SSLCommProps: TLS settings of a session (key store, trust store,
// server certificates the user chose to trust) and the client SSLEngine built from them.
package com.galvedor.prop;

import com.zaltenex.ssl.CertificateUI;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLCommProps extends PropCnr {
	/** Key store file (client certificate) and its password, trust store file (empty: the JDK's) and its password. */
	public static final String KEY_STORE = "keyStore", KEY_STORE_PASSWORD = "keyStorePassword", TRUST_STORE = "trustStore", TRUST_STORE_PASSWORD = "trustStorePassword";
	/** SHA-256 fingerprints of the server certificates the user trusted, one a line. */
	public static final String TRUSTED = "trusted";

	private CertificateUI callback;

	public SSLCommProps() {
	}

	public SSLCommProps(Atom atom) {
		super(atom);
	}

	/** Asks the user about server certificates that are not trusted yet; null: such certificates fail. */
	public void setCallback(CertificateUI callback) {
		this.callback = callback;
	}

	public SSLEngine createClientSSLEngine(String peerName) throws GeneralSecurityException, IOException {
		KeyManager[] km = null;
		KeyStore keys = load(KEY_STORE, KEY_STORE_PASSWORD);
		if (keys != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, getString(KEY_STORE_PASSWORD, "").toCharArray());
			km = kmf.getKeyManagers();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(TRUST_STORE, TRUST_STORE_PASSWORD));
		X509TrustManager trust = (X509TrustManager) tmf.getTrustManagers()[0];
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(km, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					trust.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					String fp = fingerprint(chain[0]), trusted = getString(TRUSTED, "");
					if (trusted.contains(fp))
						return;
					CertificateUI ui = callback;
					if (ui == null || !ui.trust(peerName, chain[0], fp))
						throw e;
					setString(TRUSTED, trusted + fp + "\n");
				}
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				trust.checkClientTrusted(chain, authType);
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return trust.getAcceptedIssuers();
			}
		} }, null);
		SSLEngine engine = ctx.createSSLEngine();
		engine.setUseClientMode(true);
		return engine;
	}

	private KeyStore load(String file, String password) throws GeneralSecurityException, IOException {
		String path = getString(file);
		if (path == null || path.isEmpty())
			return null;
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, getString(password, "").toCharArray());
		}
		return ks;
	}

	private static String fingerprint(X509Certificate cert) throws CertificateException {
		try {
			return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
	}
}
