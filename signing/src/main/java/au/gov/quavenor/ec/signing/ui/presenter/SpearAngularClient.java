/*
 * Sends signing-session calls through the Jersey client to paths under
 * applications/{applicationId} below the base context, each carrying the model's token as a Bearer
 * header. saveSigningResponse posts a JSON body with the direct link id, token and signing
 * response and returns the reply body unchanged. The two validate methods send GETs and accept
 * only HTTP 200, whatever the body. Each call creates a new Client that logs to standard output.
 */
package au.gov.quavenor.ec.signing.ui.presenter;

import au.gov.quavenor.ec.signing.ui.model.ISigningAppModel;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.LoggingFilter;

import org.json.simple.JSONObject;

public class SpearAngularClient implements IClientHandler{

    public SpearAngularClient() {
        System.out.println("SpearAngularClient");
    }

    public String saveSigningResponse(String responseStr, ISigningAppModel model) {
        System.out.println("saveSigningResponse");
        Client client = Client.create();
	client.addFilter(new LoggingFilter(System.out));

	WebResource webResource = client
	   .resource(model.getBaseContext() + "/applications/" + model.getApplicationId() +"/saveResponse");
        JSONObject responseObj=new JSONObject();
        responseObj.put(RESPONSE_FIELD_DIRECT_LINK_ID, model.getDirectLink());
        responseObj.put(RESPONSE_FIELD_TOKEN, model.getToken());
        // Example body: {directLinkId: link, token: token, signingResponse: responseStr}, where
        // responseStr is the presenter's JSON string or a plain value such as cancel.
        responseObj.put(RESPONSE_FIELD_SIGNING_RESPONSE, responseStr);
        ClientResponse response = null;
        if(model.isAws()){
        response = webResource.type("application/json")
                 .header("Authorization", "Bearer "+ model.getToken())
                 .post(ClientResponse.class,responseObj.toString());
          
        }else {
           response = webResource.type("application/json")
                 .header("Authorization", "Bearer "+ model.getToken())
                 .post(ClientResponse.class,responseObj.toString());

        }
        System.out.println("response status: "+ response.getStatus());
        // The body is returned for any status; the presenter treats anything but the exact text
        // success as a failure.
        String output = response.getEntity(String.class);
        System.out.println(output);
        return output;
    }



    public boolean validateDirectLink(ISigningAppModel model) {
        Client client = Client.create();
	client.addFilter(new LoggingFilter(System.out));
        ClientResponse response=null;
        // A failure building or sending the request, such as a connection error, reads as an
        // invalid link instead of propagating.
        try {
	WebResource webResource = client
	   .resource(model.getBaseContext() + "/applications/" + model.getApplicationId()+"/validateLink/"+ model.getDirectLink());
        
        response = webResource.type("application/json")
                 .header("Authorization", "Bearer "+ model.getToken())
                .get(ClientResponse.class);
        } catch (Exception e) {
            System.out.println("Error occurred trying to call [validateDirectLink]");
            e.printStackTrace();
            return false;
        }
	
        // Non-200 bodies are only logged; unlike SpearStrutsClient, a 200 passes whatever its
        // body.
        if (response.getStatus() != 200) {
	   String output = response.getEntity(String.class);
	   System.out.println(output);
        }
        if(response.getStatus() == 200){
            return true;
        }else {
            return false;
        }
    }

    public boolean validateVersion(ISigningAppModel model) {
        Client client = Client.create();
	client.addFilter(new LoggingFilter(System.out));
        ClientResponse response=null;
        try {
	WebResource webResource = client
	   .resource(model.getBaseContext() + "/applications/" + model.getApplicationId()+"/validateVersion/1.6");
        
        response = webResource.type("application/json")
                 .header("Authorization", "Bearer "+ model.getToken())
                .get(ClientResponse.class);
        } catch (Exception e) {
            System.out.println("Error occurred trying to call [validateVersion]");
            e.printStackTrace();
            return false;
        }
	
        if (response.getStatus() != 200) {
           String output = response.getEntity(String.class);
           System.out.println(output);
        }
        if(response.getStatus() == 200){
            return true;
        }else {
            return false;
        }
    }

}
