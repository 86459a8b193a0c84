/*
 * Runs the presenter end to end. Each test starts a local server with one known link and one
 * offered version, builds a model for that link, and waits until the recording view has seen the
 * expected calls. Outcomes are read from the single line the server writes when a response is
 * saved. That line is cancel, install_certificate, or JSON holding the alias and one signing
 * response per request. The fields token, signingName and signingRequests are changed before run
 * to vary a case.
 */
package au.gov.quavenor.ec.signing.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.gov.quavenor.ec.signing.TestCertificates;
import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.ui.model.SigningAppModel;
import au.gov.quavenor.ec.signing.ui.presenter.ISigningAppPresenter;
import au.gov.quavenor.ec.signing.ui.presenter.SigningAppPresenter;
import au.gov.quavenor.ec.signing.ui.presenter.SpearAngularClient;
import au.gov.quavenor.ec.signing.ui.presenter.SpearStrutsClient;
import au.gov.quavenor.ec.signing.ui.view.ISigningAppView;
import au.gov.quavenor.ec.signing.util.ObjectUtils;
import au.gov.quavenor.ec.stubs.WebAppServerStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The presenter with the real model, clients, OperationProcessor and stores, against the server
 * stand-in; the view records its calls (the real view's close() ends the JVM).
 */
class SigningAppPresenterTest {

	/**
	 * A PKCS#11 request that signs one item by alias; by default the model receives it twice.
	 */
	private static final String SIGNING_REQUEST = "{\"KEYSTORE_TYPE\":\"PKCS11\",\"CERTIFICATE_SELECTION\":\"BY_ALIAS\","
			+ "\"PASSWORD\":\"1234\",\"SIGNABLE_ITEMS\":[{\"ID\":\"1\",\"TEXT_TO_SIGN\":\"hello\"}]}";

	@TempDir
	Path dir;

	/**
	 * Collects what the server prints for saved responses; savedResponse reads it.
	 */
	private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
	private WebAppServerStub server;
	private final RecordingView view = new RecordingView();
	private ISigningAppPresenter presenter;

	@BeforeAll
	static void token() throws Exception {
		TestCertificates.softHsmToken();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	/**
	 * Tests change these before run: the model's token, the signing name matched against
	 * certificates, and the signing requests.
	 */
	private String token = "tok1";
	private String signingName = TestCertificates.NAME;
	private List<String> signingRequests = List.of(SIGNING_REQUEST, SIGNING_REQUEST);

	/** Starts the server stand-in and runs the presenter for link1 with the given certificate request. */
	private void run(String version, String sessionId, boolean isAngular, String certificateRequest) throws Exception {
		// Port 0 lets the server take any free port, which getPort reads back. The version list
		// and the link entry are what the presenter's checks run against.
		server = new WebAppServerStub(0, "/web", "app1", List.of(version), List.of("link1:sess1:tok1"), new PrintStream(saved, true));
		server.start();
		// The requests reach the model as one JSON array string.
		JSONArray signingRequestArray = new JSONArray();
		signingRequestArray.addAll(signingRequests);
		// The base URL points at the server's web context, and no last-used alias is passed.
		SigningAppModel model = new SigningAppModel(certificateRequest, signingRequestArray.toString(), sessionId, "link1",
				"http://127.0.0.1:" + server.getPort() + "/web", null, token, null, false, "app1", isAngular);
		model.setSigningName(signingName);
		model.setAbn(TestCertificates.ABN);
		presenter = new SigningAppPresenter(model, view, isAngular ? new SpearAngularClient() : new SpearStrutsClient());
		view.setPresenter(presenter);
		presenter.run();
	}

	private static final String TOKEN = "{\"KEYSTORE_TYPE\":\"PKCS11\",\"PASSWORD\":\"1234\"}";

	private String savedResponse() {
		// Exactly one saved line is expected, starting with the link; everything after that prefix
		// is the saved response.
		String line = saved.toString().trim();
		assertTrue(line.startsWith("SAVED link1 "), line);
		return line.substring("SAVED link1 ".length());
	}

	@Test
	void anInvalidLinkSavesCancelAndCloses() throws Exception {
		// A session other than the link's is refused. The view then cancels, so cancel is saved.
		run("1.6", "wrong session", false, TOKEN);
		view.await("close");
		assertTrue(view.calls.contains("invalidSession"));
		assertEquals("cancel", savedResponse());
	}

	@Test
	void anUnsupportedVersionSavesCancelAndCloses() throws Exception {
		// The server offers only 1.7, which is refused, while every other test offers 1.6.
		run("1.7", "sess1", true, TOKEN);
		view.await("close");
		assertTrue(view.calls.contains("invalidVersion"));
		assertEquals("cancel", savedResponse());
	}

	@Test
	void noUsableCertificateSavesInstallCertificate() throws Exception {
		// The store holds only the encrypt certificate, so nothing usable is listed,
		// install_certificate is saved and the view never opens.
		TestCertificates.windowsStore(dir, false);
		run("1.6", "sess1", false, "{\"KEYSTORE_TYPE\":\"CAPI\"}");
		view.await("close");
		assertFalse(view.calls.contains("open"));
		assertEquals("install_certificate", savedResponse());
	}

	@Test
	void signingSavesOneResponsePerRequestWithTheDefaultCertificate() throws Exception {
		// signer and later both match; later's 730 days beat signer's 365.
		run("1.6", "sess1", true, TOKEN);
		view.await("open");
		// The latest unexpired match of ABN and signing name is chosen without the dialog.
		assertTrue(view.calls.contains("setCertificateDetails later"));
		assertTrue(view.calls.contains("enableSigning"));
		assertFalse(view.calls.contains("displayCertificatesDialog"));

		presenter.signDocuments();
		view.await("close");
		// The saved JSON names the alias used and holds one response per request, each with its
		// one signed item.
		JSONObject response = (JSONObject) ObjectUtils.parse(savedResponse());
		assertEquals("later", response.get("CERTIFICATE_ALIAS"));
		JSONArray responses = (JSONArray) response.get("SIGNING_RESPONSE");
		assertEquals(2, responses.size());
		for (Object signingResponse : responses) {
			assertEquals("SUCCESS", ((JSONObject) signingResponse).get("RESULT"));
			assertEquals(1, ((JSONArray) ((JSONObject) signingResponse).get("SIGNED_ITEMS")).size());
		}
	}

	@Test
	void aRequestThatCannotBeReadIsAnsweredWithAFailure() throws Exception {
		// The second request breaks off mid-JSON. It still gets a response in its own place, while
		// the first request is signed.
		signingRequests = List.of(SIGNING_REQUEST, "{\"KEYSTORE_TYPE\":");
		run("1.6", "sess1", true, TOKEN);
		view.await("open");
		presenter.signDocuments();
		view.await("close");
		JSONArray responses = (JSONArray) ((JSONObject) ObjectUtils.parse(savedResponse())).get("SIGNING_RESPONSE");
		assertEquals(2, responses.size());
		assertEquals("SUCCESS", ((JSONObject) responses.get(0)).get("RESULT"));
		assertEquals("FAILURE", ((JSONObject) responses.get(1)).get("RESULT"));
		assertTrue(responses.get(1).toString().contains("UNABLE_TO_SIGN"));
	}

	@Test
	void noDefaultOpensTheDialogAndCancelSavesCancel() throws Exception {
		TestCertificates.windowsStore(dir, true);
		// No certificate carries this name, so there is no default and the dialog opens.
		signingName = "Someone Else";
		run("1.6", "sess1", false, "{\"KEYSTORE_TYPE\":\"CAPI\"}");
		view.await("open");
		view.await("displayCertificatesDialog");
		// Index 0 is signer, first in the listing's expiry order.
		presenter.selectCertificate(0);
		assertTrue(view.calls.contains("setCertificateDetails signer"));

		presenter.cancelSigning();
		view.await("close");
		assertEquals("cancel", savedResponse());
	}

	@Test
	void aServerErrorOnSavingIsShownAndCloses() throws Exception {
		// The struts API validates the link by its session and refuses the save for a wrong token.
		token = "wrong";
		run("1.6", "sess1", false, TOKEN);
		view.await("open");
		presenter.signDocuments();
		view.await("close");
		assertTrue(view.calls.contains("signingFailed Invalid direct link or token."));
		// The refused save leaves nothing written.
		assertEquals("", saved.toString());
	}

	@Test
	void aServerThatHasGoneIsShownAndCloses() throws Exception {
		run("1.6", "sess1", false, TOKEN);
		view.await("open");
		// Stopping the server after open makes the save's connection fail, and that error text
		// reaches signingFailed.
		server.stop();
		presenter.signDocuments();
		view.await("close");
		assertTrue(view.calls.stream().anyMatch(call -> call.startsWith("signingFailed") && call.contains("Connection refused")), view.calls.toString());
	}

	/** Records the presenter's calls; like the real view, invalid session or version cancels. */
	static class RecordingView implements ISigningAppView {

		/**
		 * A blocking queue, because calls may be added from other threads while await reads it.
		 */
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		private ISigningAppPresenter presenter;

		/**
		 * Checks every 50 ms and fails the test if the call has not appeared within 60 seconds.
		 */
		void await(String call) throws InterruptedException {
			long end = System.currentTimeMillis() + 60000;
			while (!calls.contains(call)) {
				assertTrue(System.currentTimeMillis() < end, "no " + call + " in " + calls);
				Thread.sleep(50);
			}
		}

		public void setPresenter(ISigningAppPresenter presenter) { this.presenter = presenter; }
		public void open() { calls.add("open"); }
		public void initCertificatesComponent(List<CertificateDetails> certificates) { calls.add("initCertificatesComponent"); }
		public void setCertificateDetails(CertificateDetails details) { calls.add("setCertificateDetails " + details.getAlias()); }
		/**
		 * Forwards to the presenter's displayCertificates and records nothing itself.
		 */
		public void selectDefaultCertificate() { presenter.displayCertificates(); }
		public void displayCertificatesDialog(CertificateDetails certificateDetails) { calls.add("displayCertificatesDialog"); }
		public void close() { calls.add("close"); }
		public void showCertificateDetails(CertificateDetails certificate) { calls.add("showCertificateDetails"); }
		/**
		 * Both invalid checks record the call and then cancel, which saves cancel and closes.
		 */
		public void invalidSession() { calls.add("invalidSession"); presenter.cancelSigning(); }
		public void invalidVersion() { calls.add("invalidVersion"); presenter.cancelSigning(); }
		public void closeCertificateDialog() { calls.add("closeCertificateDialog"); }
		public void enableSigning() { calls.add("enableSigning"); }
		public void disableButtons() { calls.add("disableButtons"); }
		/**
		 * Cursor and button toggles are not checked, so they record nothing.
		 */
		public void displayWaitCursor() { }
		public void displayNormalCursor() { }
		public void enableCancelButton() { }
		public void enableCertificatesButton() { }
		public void enableSelectButton() { }
		public void enableDetailsButton() { }
		public void signingFailed(String errorMsg) { calls.add("signingFailed " + errorMsg); }
		public void enableDuplicateCertificateWarning() { calls.add("enableDuplicateCertificateWarning"); }
	}
}
