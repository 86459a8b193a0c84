/*
 * Talks to the server's /resources/signingapp endpoints and identifies the session by cookies
 * rather than a bearer token. It sends JSESSIONID from the model's sessionId, plus an AWSELB
 * cookie built from awscookie where the request includes it. Each method builds a new Jersey
 * Client that logs to System.out. Unlike the Angular client, its validation calls also need the
 * response body to be exactly "success".
 */
package au.gov.quavenor.ec.signing.ui.presenter;

import au.gov.quavenor.ec.signing.ui.model.ISigningAppModel;
import au.gov.quavenor.ec.signing.util.ObjectUtils;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.LoggingFilter;

import javax.ws.rs.core.Cookie;

import org.json.simple.JSONObject;

public class SpearStrutsClient implements IClientHandler {
	
	public SpearStrutsClient() {
		System.out.println("SpearStrutsClient");
	}

	@Override
	public String saveSigningResponse(String responseStr, ISigningAppModel model) {
		System.out.println("saveSigningResponse");
		Client client = Client.create();
		client.addFilter(new LoggingFilter(System.out));

		WebResource webResource = client.resource(model.getBaseContext()+"/resources/signingapp/save");
		JSONObject responseObj = new JSONObject();
		responseObj.put("directLinkId", model.getDirectLink());
		responseObj.put("token", model.getToken());
		responseObj.put("signingResponse", responseStr);

		ClientResponse response = null;
		
		// On AWS the Cookie header is written out by hand, so JSESSIONID and AWSELB travel in one
		// header with $Version=1. Otherwise only JSESSIONID is sent, through Jersey's Cookie.
		if(model.isAws()){
			response = webResource.type("application/json").header(
					"Cookie",
					"JSESSIONID=" + model.getSessionId() + "; " + 
					"AWSELB" + "="+model.getAwscookie() + "; "+
					"$Version=1"
					).post(ClientResponse.class, responseObj.toString());
		}else{
			response = webResource.type("application/json").cookie(new Cookie("JSESSIONID",model.getSessionId())).post(ClientResponse.class, responseObj.toString());
		}
		
		System.out.println("response status: " + response.getStatus());
		// A non-200 JSON body gives its "generalError" value, which is null if the key is missing;
		// any other body, such as an error page, is returned as it stands. The presenter passes
		// that to signingFailed.
		if (response.getStatus() != 200) {
			String output = (String)response.getEntity(String.class);
			System.out.println(output);

			try {
				JSONObject jsonObject = (JSONObject) ObjectUtils.parse(output);
				String error = (String)jsonObject.get("generalError");
				return error;
			} catch (IllegalArgumentException | ClassCastException e) {
				return output;
			}
		}

		// A 200 reply returns the body as it stands, so the server's own text is what the
		// presenter compares with "success".
		String output = (String)response.getEntity(String.class);
		System.out.println(output);
		return output;
	}

	@Override
	public boolean validateDirectLink(ISigningAppModel model) {
		Client client = Client.create();
		client.addFilter(new LoggingFilter(System.out));
		
		ClientResponse response = null;
		
		try{
			WebResource webResource = client.resource(model.getBaseContext()+"/resources/signingapp/validate/"+model.getDirectLink());
			response = webResource.type("application/json").header(
					"Cookie",
					"JSESSIONID=" + model.getSessionId() + "; " + 
					"AWSELB" + "="+model.getAwscookie() + "; "+
					"$Version=1"
					).get(ClientResponse.class);
		}
		catch(Exception e){
			System.out.println("Error occurred trying to call [/resources/signingapp/validate/]");
			e.printStackTrace();
			return false;
		}
		// The && short-circuits, so the body is read only when the status is 200.
		if (response.getStatus() == 200 && "success".equals(response.getEntity(String.class))) {
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	public boolean validateVersion(ISigningAppModel model) {
		Client client = Client.create();
		client.addFilter(new LoggingFilter(System.out));

		ClientResponse response = null;
		
		try{
			WebResource webResource = client.resource(model.getBaseContext()+"/resources/signingapp/validatesigningversion/"+"1.5");
		
			response = webResource.type("application/json").header(
					"Cookie",
					"JSESSIONID=" + model.getSessionId() + "; " + 
					"AWSELB" + "="+model.getAwscookie() + "; "+
					"$Version=1"
					).get(ClientResponse.class);
		}

		catch(Exception e){
			System.out.println("Error occurred trying to call [/resources/signingapp/getsigningversion/]");
			e.printStackTrace();
			return false;
		}
		if (response.getStatus() == 200 && "success".equals(response.getEntity(String.class))) {
			return true;
		}
		else{
			return false;
		}
	}
}
