/*
 * Talks to the server's /applications/{applicationId} endpoints using the model's baseContext,
 * token and directLink. Every request carries the token as a Bearer Authorization header. Each
 * method builds a new Jersey Client that logs traffic to System.out.
 */
package au.gov.quavenor.ec.signing.ui.presenter;

import au.gov.quavenor.ec.signing.ui.model.ISigningAppModel;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.LoggingFilter;

import org.json.simple.JSONObject;

public class SpearAngularClient implements IClientHandler {

	public SpearAngularClient() {
		System.out.println("SpearAngularClient");
	}
	
	@Override
	public String saveSigningResponse(String responseStr, ISigningAppModel model) {
		System.out.println("saveSigningResponse");
		Client client = Client.create();
		client.addFilter(new LoggingFilter(System.out));

		WebResource webResource = client.resource(model.getBaseContext()+"/applications/"+model.getApplicationId()+"/saveResponse");
		JSONObject responseObj = new JSONObject();
		responseObj.put("directLinkId", model.getDirectLink());
		responseObj.put("token", model.getToken());
		responseObj.put("signingResponse", responseStr);

		ClientResponse response = null;
		
		if(model.isAws()){
			response = webResource.type("application/json")
					.header("Authorization", "Bearer "+model.getToken())
					.post(ClientResponse.class, responseObj.toString());
		}else{
			response = webResource.type("application/json")
					.header("Authorization", "Bearer "+model.getToken())
					.post(ClientResponse.class, responseObj.toString());
		}
		
		System.out.println("response status: " + response.getStatus());
		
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
			WebResource webResource = client.resource(model.getBaseContext()+"/applications/"+model.getApplicationId()+"/validateLink/"+model.getDirectLink());
			
			response = webResource.type("application/json")
					.header("Authorization", "Bearer "+model.getToken())
					.get(ClientResponse.class);
		}
		catch(Exception e){
			System.out.println("Error occurred trying to call [validateDirectLink]");
			e.printStackTrace();
			return false;
		}
		if (response.getStatus() != 200) {
			String output = (String)response.getEntity(String.class);
			System.out.println(output);
			
		}
		if (response.getStatus() == 200) {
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
			WebResource webResource = client.resource(model.getBaseContext()+"/applications/"+model.getApplicationId()+"/validateVersion/"+"1.5");
	
			response = webResource.type("application/json").header(
					"Authorization", "Bearer "+model.getToken())
					.get(ClientResponse.class);
		}

		catch(Exception e){
			System.out.println("Error occurred trying to call [validateVersion]");
			e.printStackTrace();
			return false;
		}
		if (response.getStatus() != 200) {
			String output = (String)response.getEntity(String.class);
			System.out.println(output);
			
		}
		if (response.getStatus() == 200) {
			return true;
		}
		else{
			return false;
		}
	}
}
