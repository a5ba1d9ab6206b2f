// Replacement of the missing IDE framework's SSLSettingsComposite: edits a session's TLS settings (key store, trust
// store, certificates the user trusted) and validates them by a TLS test connection to the session's host.
package com.zaltenex.ssl;

import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.prop.SSLCommProps;
import com.galvedor.term.prop.TerminalProps;
import com.zaltenex.Activator;
import com.zaltenex.swt.IWizardValidator;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SSLSettingsComposite extends Composite {
	private final TerminalProps session;
	private final SSLCommProps ssl;
	private final ISSLSettingsCompositeOwner owner;
	private final Text trusted;
	private boolean validationRequired;
	private String validationMessage;
	private volatile SocketCommNIO comm;
	private IOException failure;

	private final IWizardValidator validator = new IWizardValidator() {
		@Override
		public boolean isValidationRequired() {
			return validationRequired;
		}

		@Override
		public void validate() {
			ssl.setCallback(new CertificateUI(getShell()));
			owner.onPerformValidation(SSLSettingsComposite.this::testConnection);
		}

		@Override
		public void onCancel() {
			SocketCommNIO c = comm;
			if (c != null)
				c.close(false);
		}
	};

	public SSLSettingsComposite(Composite parent, TerminalProps session, SSLCommProps ssl, ISSLSettingsCompositeOwner owner, boolean validated) {
		super(parent, SWT.NONE);
		this.session = session;
		this.ssl = ssl;
		this.owner = owner;
		validationRequired = !validated; // an existing session's settings were validated when it was made
		setLayout(new GridLayout(1, false));
		Group keys = group("Client certificate (optional)");
		fileField(keys, "&Key store:", SSLCommProps.KEY_STORE, false);
		fileField(keys, "Key store &password:", SSLCommProps.KEY_STORE_PASSWORD, true);
		Group trust = group("Trusted certificates");
		fileField(trust, "&Trust store:", SSLCommProps.TRUST_STORE, false);
		fileField(trust, "Trust store pa&ssword:", SSLCommProps.TRUST_STORE_PASSWORD, true);
		new Label(trust, SWT.NONE).setText("Server certificates trusted by you (SHA-256):");
		trusted = new Text(trust, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL);
		trusted.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		trusted.setText(ssl.getString(SSLCommProps.TRUSTED, ""));
		Button forget = new Button(trust, SWT.PUSH);
		forget.setText("&Forget trusted certificates");
		forget.addListener(SWT.Selection, e -> {
			ssl.removeProp2(SSLCommProps.TRUSTED);
			trusted.setText("");
			flagValidationRequired();
		});
	}

	private Group group(String title) {
		Group g = new Group(this, SWT.NONE);
		g.setText(title);
		g.setLayout(new GridLayout(3, false));
		g.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		return g;
	}

	/** A text bound to the prop name: a key store file with a Browse button, or a password. */
	private void fileField(Group group, String label, String name, boolean password) {
		new Label(group, SWT.NONE).setText(label);
		Text text = new Text(group, SWT.BORDER | (password ? SWT.PASSWORD : 0));
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, password ? 2 : 1, 1));
		text.setText(ssl.getString(name, ""));
		text.addModifyListener(e -> {
			ssl.setString(name, text.getText().trim());
			flagValidationRequired();
		});
		if (password)
			return;
		Button browse = new Button(group, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.p12;*.pfx;*.jks", "*" });
			String file = dialog.open();
			if (file != null)
				text.setText(file);
		});
	}

	public IWizardValidator getValidator() {
		return validator;
	}

	public boolean isValidationRequired() {
		return validationRequired;
	}

	public String getValidationMessage() {
		return validationMessage;
	}

	public void flagValidationRequired() {
		validationRequired = true;
		owner.onStatusUpdate();
	}

	/** Outcome of the test connection (null: success); may be called from any thread. */
	public void onSocketCommDone(Exception error) {
		getDisplay().syncExec(() -> {
			validationRequired = error != null;
			validationMessage = error == null ? null : "Failed TLS connection to host: " + error.getMessage();
			if (!trusted.isDisposed())
				trusted.setText(ssl.getString(SSLCommProps.TRUSTED, ""));
			owner.onStatusUpdate();
		});
	}

	/** Connects to the session's host with TLS and waits for the handshake's outcome (runs forked). */
	private void testConnection(IProgressMonitor monitor) {
		monitor.beginTask("TLS connection to " + session.getHost() + ":" + session.getPort(), IProgressMonitor.UNKNOWN);
		failure = null;
		try {
			SocketCommNIO c = comm = new SocketCommNIO(session.getHost(), session.getPort(), null, Activator.getWorker(), new SocketCommListener() {
				@Override
				public void onCommConnected(SocketCommNIO sc) {
					sc.close(false);
				}

				@Override
				public void onCommError(SocketCommNIO sc, IOException e) {
					failure = e;
				}

				@Override
				public void onCommTimeout(SocketCommNIO sc, boolean closed) {
					failure = new IOException("no answer from the host");
				}

				@Override
				public void onCommClosed(SocketCommNIO sc) {
					if (failure == null)
						failure = new IOException("connection closed by the host");
				}

				@Override
				public void onCommOpen(SocketCommNIO sc) {
				}

				@Override
				public void onCommState(SocketCommNIO sc) {
				}

				@Override
				public void onCommData(SocketCommNIO sc, ByteBuffer buffer) {
				}
			}, false, ssl.createClientSSLEngine(session.getHost()));
			c.open();
			synchronized (c) {
				while (!c.isClosed()) {
					c.wait(500);
					if (monitor.isCanceled()) {
						failure = new IOException("cancelled");
						c.close(false);
					}
				}
			}
			onSocketCommDone(failure);
		} catch (Exception e) {
			onSocketCommDone(e);
		} finally {
			comm = null;
			monitor.done();
		}
	}
}
