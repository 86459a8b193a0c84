/*
 * Sends signing-session calls through the Jersey client to paths under resources/signingapp below
 * the base context, identifying the session by cookies. saveSigningResponse posts the same JSON
 * body as the Angular client. It sends a JSESSIONID cookie alone, or for AWS sessions a hand-built
 * Cookie header that adds AWSELB. On a non-200 status it pulls an error message out of the reply.
 * The validate methods always send the combined header and accept only HTTP 200 with a body of
 * exactly success.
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

/**
 *
 * This class anticipates that the client is running Struts. This is an 
 * implementation of the {@link IClientHandler}
 * 
 */
public class SpearStrutsClient implements IClientHandler{

    public SpearStrutsClient() {
        System.out.println("SpearStrutsClient");
    }

    public String saveSigningResponse(String responseStr, ISigningAppModel model) {
        System.out.println("saveSigningResponse");
        Client client = Client.create();
	client.addFilter(new LoggingFilter(System.out));

	// Unlike the Angular client, the token travels only in the JSON body, not in a header.
	WebResource webResource = client
	   .resource(model.getBaseContext() + "/resources/signingapp/save");
        JSONObject responseObj=new JSONObject();
        responseObj.put(RESPONSE_FIELD_DIRECT_LINK_ID, model.getDirectLink());
        responseObj.put(RESPONSE_FIELD_TOKEN, model.getToken());
        responseObj.put(RESPONSE_FIELD_SIGNING_RESPONSE, responseStr);
        ClientResponse response = null;
        // For AWS, the header is written by hand so the session and AWSELB cookies share one
        // Cookie header; otherwise Jersey's cookie() adds only the session id.
        if(model.isAws()){
        response = webResource.type("application/json")
                 .header("Cookie", RESPONSE_FIELD_JSESSIONID+"="+ model.getSessionId() + "; " + RESPONSE_FIELD_AWSELB +"="+ model.getAwscookie() + "; " + "$Version=1")
                 .post(ClientResponse.class,responseObj.toString());
          
        }else {
           response = webResource.type("application/json").cookie(new Cookie(RESPONSE_FIELD_JSESSIONID, model.getSessionId()))
                 .post(ClientResponse.class,responseObj.toString());

        }
        System.out.println("response status: "+ response.getStatus());
        // A non-200 JSON body gives its generalError value, which may be null if the key is
        // missing. Any other body, such as an error page, is returned as it stands.
        if (response.getStatus() != 200) {
           String output = response.getEntity(String.class);
           System.out.println(output);
           try {
              JSONObject jsonObject = (JSONObject) ObjectUtils.parse(output);
              String error = (String) jsonObject.get("generalError");
              // Example: a non-200 body {generalError: Session expired} returns Session expired,
              // which the presenter passes to signingFailed.
              return error;
           } catch (IllegalArgumentException | ClassCastException e) {
              return output;
           }
        }
        // On 200 the body is returned unparsed, so the presenter counts it as success only if it
        // is exactly success.
        String output = response.getEntity(String.class);
        System.out.println(output);
        return output;
    }



    public boolean validateDirectLink(ISigningAppModel model) {
        Client client = Client.create();
	client.addFilter(new LoggingFilter(System.out));
        ClientResponse response=null;
        try {
	WebResource webResource = client
	   .resource(model.getBaseContext() + "/resources/signingapp/validate/"+ model.getDirectLink());
        
	response = webResource.type("application/json")
                  .header("Cookie", RESPONSE_FIELD_JSESSIONID+"="+ model.getSessionId() + "; " + RESPONSE_FIELD_AWSELB +"="+ model.getAwscookie() + "; " + "$Version=1")
                  .get(ClientResponse.class);
        } catch (Exception e) {
            System.out.println("Error occurred trying to call [/resources/signingapp/validate/]");
            e.printStackTrace();
            return false;
        }
	// A 200 with any other body, such as an error page, is still rejected.
	if(response.getStatus() == 200){
            if("success".equals(response.getEntity(String.class))) {
                return true;
            }
        }
        return false;
    }

    public boolean validateVersion(ISigningAppModel model) {
        Client client = Client.create();
	client.addFilter(new LoggingFilter(System.out));
        ClientResponse response=null;
        try {
	WebResource webResource = client
	   .resource(model.getBaseContext() + "/resources/signingapp/validatesigningversion/1.6");
        
	response = webResource.type("application/json")
                  .header("Cookie", RESPONSE_FIELD_JSESSIONID+"="+ model.getSessionId() + "; " + RESPONSE_FIELD_AWSELB +"="+ model.getAwscookie() + "; " + "$Version=1")
                  .get(ClientResponse.class);
        } catch (Exception e) {
            System.out.println("Error occurred trying to call [/resources/signingapp/getsigningversion/]");
            e.printStackTrace();
            return false;
        }
	if(response.getStatus() == 200){
            if("success".equals(response.getEntity(String.class))) {
                return true;
            }
        }
        return false;
    }

}
