/*
 * Declares the server calls a signing session needs: link and version checks that answer true or
 * false, and posting the outcome, which returns the server's reply text. The constants name body
 * fields, cookies and the fixed outcomes.
 */
package au.gov.quavenor.ec.signing.ui.presenter;

import au.gov.quavenor.ec.signing.ui.model.ISigningAppModel;

public interface IClientHandler {
		
		String RESPONSE_FIELD_JSESSIONID = "JSESSIONID";
		String RESPONSE_FIELD_DIRECT_LINK_ID = "directLinkId";
		String RESPONSE_FIELD_TOKEN = "token";
		String RESPONSE_FIELD_SIGNING_RESPONSE = "signingResponse";
		String RESPONSE_FIELD_AWSELB = "AWSELB";
		
		//valid signing responses
		String SIGNING_RESPONSE_INSTALL_CERTIFICATE = "install_certificate";
		String SIGNING_RESPONSE_CANCEL = "cancel";
		
		
		
		public String saveSigningResponse(String responseStr, ISigningAppModel signingAppModel);
		
		public boolean validateDirectLink(ISigningAppModel signingAppModel);

		public boolean validateVersion(ISigningAppModel signingAppModel);

		
}
