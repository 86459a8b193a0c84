/*
 * Runs SpearStrutsClient and SpearAngularClient against a WebAppServerStub on a port the system
 * picks. The stub's saved responses print into an in-memory buffer that the tests search. Each
 * test starts the server with one open link and one supported version, and the server is stopped
 * after every test. The shared check validates the link and the version, saves a cancel response,
 * and then shows that the link is closed.
 */
package au.gov.quavenor.ec.signing.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.gov.quavenor.ec.signing.ui.model.SigningAppModel;
import au.gov.quavenor.ec.signing.ui.presenter.IClientHandler;
import au.gov.quavenor.ec.signing.ui.presenter.SpearAngularClient;
import au.gov.quavenor.ec.signing.ui.presenter.SpearStrutsClient;
import au.gov.quavenor.ec.stubs.WebAppServerStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpearClientsTest {

	/**
	 * The stub's PrintStream flushes on each line, so a save shows up here as soon as the reply
	 * returns.
	 */
	private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
	private WebAppServerStub server;

	/** Starts the server stand-in with link1 (session sess1, token tok1) open. */
	String start(String version) throws Exception {
		// Port 0 binds a free port, and getPort reports the one that was bound.
		server = new WebAppServerStub(0, "/web", "app1", List.of(version), List.of("link1:sess1:tok1"), new PrintStream(saved, true));
		server.start();
		return "http://127.0.0.1:" + server.getPort() + "/web";
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	static SigningAppModel model(String baseContext, String sessionId, String token, boolean isAngular) {
		return new SigningAppModel("{}", "[]", sessionId, "link1", baseContext, null, token, null, false, "app1", isAngular);
	}

	private void assertClientValidatesAndSaves(IClientHandler client, boolean isAngular) throws Exception {
		String base = start("1.6");
		SigningAppModel model = model(base, "sess1", "tok1", isAngular);

		assertTrue(client.validateDirectLink(model));
		// The stub checks the Struts route against the JSESSIONID cookie and the Angular route
		// against the Bearer token. Each negative case therefore spoils only the value that route
		// checks.
		assertFalse(client.validateDirectLink(isAngular ? model(base, "sess1", "wrong", true) : model(base, "wrong", "tok1", false)));
		assertTrue(client.validateVersion(model));

		assertEquals("success", client.saveSigningResponse("cancel", model));
		assertTrue(saved.toString().contains("SAVED link1 cancel"));
		// A saved link is closed: it no longer validates, and a second save is refused with the
		// server's message.
		assertFalse(client.validateDirectLink(model));
		// For Struts the stub answers 400 with the message wrapped in generalError JSON, and for
		// Angular it answers 401 with plain text. Both clients must give back the bare message.
		assertEquals("Invalid direct link or token.", client.saveSigningResponse("cancel", model));
	}

	@Test
	void strutsClientValidatesAndSavesAgainstTheServer() throws Exception {
		assertClientValidatesAndSaves(new SpearStrutsClient(), false);
	}

	@Test
	void angularClientValidatesAndSavesAgainstTheServer() throws Exception {
		assertClientValidatesAndSaves(new SpearAngularClient(), true);
	}

	@Test
	void versionIsRefusedWhenTheServerSupportsOnlyAnother() throws Exception {
		String base = start("1.7");
		// The clients send a version that the 1.6 server accepts and the 1.7 server refuses.
		assertFalse(new SpearStrutsClient().validateVersion(model(base, "sess1", "tok1", false)));
		assertFalse(new SpearAngularClient().validateVersion(model(base, "sess1", "tok1", true)));
	}

	@Test
	void strutsClientGivesAnErrorPageAsTheError() throws Exception {
		String base = start("1.6");
		// The extra /moved still falls under the /web context, but the stripped path matches no
		// route. The stub replies 404 with "not found", and the client returns that as its error.
		assertEquals("not found", new SpearStrutsClient().saveSigningResponse("cancel", model(base + "/moved", "sess1", "tok1", false)));
	}
}
