// Replacement of the missing IDE framework's CertificateUI: asks the user on the UI thread whether to trust a server certificate.
package com.zaltenex.ssl;

import java.security.cert.X509Certificate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CertificateUI {
	private final Shell shell;

	public CertificateUI(Shell shell) {
		this.shell = shell;
	}

	/** Called by SSLCommProps on the connection's thread; blocks until the user answered. */
	public boolean trust(String peerName, X509Certificate cert, String fingerprint) {
		boolean[] yes = new boolean[1];
		shell.getDisplay().syncExec(() -> {
			MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
			box.setText("Untrusted Certificate");
			box.setMessage("The certificate presented by " + peerName + " is not trusted.\n\nSubject: " + cert.getSubjectX500Principal().getName()
					+ "\nIssuer: " + cert.getIssuerX500Principal().getName() + "\nValid from " + cert.getNotBefore() + " to " + cert.getNotAfter()
					+ "\nSHA-256 fingerprint: " + fingerprint + "\n\nTrust this certificate for the session?");
			yes[0] = box.open() == SWT.YES;
		});
		return yes[0];
	}
}
