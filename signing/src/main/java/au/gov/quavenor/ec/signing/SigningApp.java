/*
 * Starts the signing program. It turns the name=value arguments into a map and builds the model
 * from that map. It then connects the view, the presenter and a client handler chosen by the
 * isAngular flag, and runs the presenter.
 */
package au.gov.quavenor.ec.signing;

import au.gov.quavenor.ec.signing.ui.model.SigningAppModel;
import au.gov.quavenor.ec.signing.ui.presenter.IClientHandler;
import au.gov.quavenor.ec.signing.ui.presenter.SigningAppPresenter;
import au.gov.quavenor.ec.signing.ui.presenter.SpearAngularClient;
import au.gov.quavenor.ec.signing.ui.presenter.SpearStrutsClient;
import au.gov.quavenor.ec.signing.ui.view.SigningAppView;

import java.util.HashMap;
import java.util.Map;

/**
 * The start of the signing program. The web application launches it with name=value arguments
 * named after SigningAppModel's constructor parameters, plus signingName and abn.
 */
public class SigningApp {

	public static void main(String[] args) {
		Map<String, String> arguments = new HashMap<String, String>();
		for (String arg : args) {
			// The key ends at the first '=', so a value may itself contain '='. An argument with
			// no '=' makes substring throw. A name given twice keeps its last value.
			int index = arg.indexOf('=');
			arguments.put(arg.substring(0, index), arg.substring(index + 1));
		}

		// A missing isAngular or isAws counts as false, because both parse null as false.
		boolean isAngular = Boolean.parseBoolean(arguments.get("isAngular"));
		SigningAppModel model = new SigningAppModel(arguments.get("certificateRequest"), arguments.get("signingRequest"),
				arguments.get("sessionId"), arguments.get("directLink"), arguments.get("baseContext"),
				arguments.get("lastCertificateAliasUsed"), arguments.get("token"), arguments.get("awscookie"),
				Boolean.valueOf(arguments.get("isAws")), arguments.get("applicationId"), isAngular);
		model.setSigningName(arguments.get("signingName"));
		model.setAbn(arguments.get("abn"));

		SigningAppView view = new SigningAppView();
		IClientHandler clientHandler = isAngular ? new SpearAngularClient() : new SpearStrutsClient();
		SigningAppPresenter presenter = new SigningAppPresenter(model, view, clientHandler);
		// The view gets its presenter before run, so the view's callbacks reach it.
		view.setPresenter(presenter);
		presenter.run();
	}
}
