/*
 * Converts between JSON text and the signing DTOs using json-simple: the deserialise methods parse
 * incoming request strings, and the serialise methods build JSON response strings. A single
 * JSONParser held in a field is reused by every deserialise call. Parse errors, and a top-level
 * JSON value of the wrong kind, are rethrown as IllegalArgumentException. Both response
 * serialisers write RESULT as SUCCESS or FAILURE and then either the payload or an ERRORS array.
 */
package au.gov.quavenor.ec.signing.util;

import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.dto.CertificateDetailsRequest;
import au.gov.quavenor.ec.signing.dto.RetrieveCertificateDetailsResponse;
import au.gov.quavenor.ec.signing.dto.SignableItem;
import au.gov.quavenor.ec.signing.dto.SignedItem;
import au.gov.quavenor.ec.signing.dto.SigningError;
import au.gov.quavenor.ec.signing.dto.SigningRequest;
import au.gov.quavenor.ec.signing.dto.SigningResponse;
import au.gov.quavenor.ec.signing.dto.TransferConstants;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Maps DTO's to and from string values.
 *
 */
public class DtoMapper {

    /*
     * ********************************** Variables *************************************
     */
    private final JSONParser parser = new JSONParser();

    /*
     * ********************************* Accessors *************************************
     */
    /**
     * Deserialises a JSON array of signing request strings into a list of those strings.
     *
     * @param signingRequestJsonString a String that looks like a JSON array of signing requests. The underlying signing request uses a custom structure.
     * @return the signing request strings.
     */
    public List<String> deserialiseSigningRequestArray(String signingRequestJsonString) {
        JSONArray jsonSigningRequestArray = null;

        try {
            // The cast sits inside the try, so a null input string, malformed JSON or a top-level
            // value that is not an array all surface as IllegalArgumentException.
            jsonSigningRequestArray = (JSONArray) parser.parse(new StringReader(signingRequestJsonString));
        }
        catch (final Exception e) {
            throw new IllegalArgumentException(e);
        }

        final List<String> signingRequestList = new ArrayList<String>();

        // json-simple's JSONArray is an untyped list, hence the raw Iterator and the cast on each
        // element.
        for (final Iterator iterator = jsonSigningRequestArray.iterator(); iterator.hasNext();) {
            // Each element must be a JSON string; a nested object or a number throws
            // ClassCastException here, outside the try, so it is not wrapped. For example,
            // ["{…}","{…}"] yields two strings, each of which can be passed to
            // deserialiseSigningRequest.
            final String signingRequest =  (String) iterator.next();
            signingRequestList.add(signingRequest);
        }

        return signingRequestList;
    }


    /**
     * @param signingRequestJsonString the signing request JSON formatted string
     * @return the SigningRequest that the JSON string represents
     */
    public SigningRequest deserialiseSigningRequest(String signingRequestJsonString) {
        final Collection<SignableItem> signableItems = new ArrayList<SignableItem>();
        JSONObject jsonSigningRequest = null;

        try {
            // As in the array method, a parse failure or a top-level value that is not an object
            // becomes IllegalArgumentException.
            jsonSigningRequest = (JSONObject) parser.parse(new StringReader(signingRequestJsonString));
        }
        catch (final Exception e) {
            throw new IllegalArgumentException(e);
        }

        // A missing key gives null, and that null is passed on to the SigningRequest unchanged; a
        // value present but not a string throws ClassCastException.
        final String certificateSelection = (String) jsonSigningRequest.get(TransferConstants.CERTIFICATE_SELECTION_FIELD);
        final String alias = (String) jsonSigningRequest.get(TransferConstants.CERTIFICATE_ALIAS_FIELD);
        final String password = (String) jsonSigningRequest.get(TransferConstants.PASSWORD_FIELD);
        final String keyStoreType = (String) jsonSigningRequest.get(TransferConstants.KEYSTORE_TYPE_FIELD);

        // The request must carry its signable items as a JSON array under this key.
        final JSONArray jsonSignableItems = (JSONArray) jsonSigningRequest.get(TransferConstants.SIGNABLE_ITEMS);
        for (int i = 0; i < jsonSignableItems.size(); i++) {
            final JSONObject jsonSignableItem = (JSONObject) jsonSignableItems.get(i);
            final String id = (String) jsonSignableItem.get("ID");
            final String manifest = (String) jsonSignableItem.get("MANIFEST");
            String textToSign = (String) jsonSignableItem.get("TEXT_TO_SIGN");

            // Only items that carry a MANIFEST have their text URL-decoded; other items keep
            // TEXT_TO_SIGN exactly as sent. For example, "a%20b+c" decodes to "a b c".
            if (manifest != null) {
                try {
                    // Every JVM is required to support UTF-8, so this catch is not expected to
                    // run.
                    textToSign = URLDecoder.decode(textToSign, "UTF-8");
                }
                catch (final UnsupportedEncodingException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            // Items are added in their array order, so that order carries over into the
            // SigningRequest.
            final SignableItem signableItem = new SignableItem();
            signableItem.setId(id);
            signableItem.setTextToSign(textToSign);
            signableItem.setManifest(manifest);
            signableItems.add(signableItem);
        }

        final SigningRequest signingRequest = new SigningRequest(keyStoreType, certificateSelection, alias, password, signableItems);
        return signingRequest;
    }

    /**
     * Trying to deserialise a String literal into CertificateDetailsRequest
     * @param jsonRequestString the certificate details request JSON formatted string
     * @return the CertificateDetailsRequest that the JSON string represents
     */
    public CertificateDetailsRequest deserialiseCertificateDetailsRequest(String jsonRequestString) {

        JSONObject jsonRequest = null;

        try {
            jsonRequest	= (JSONObject) parser.parse(new StringReader(jsonRequestString));
        }
        catch (final Exception e) {
            throw new IllegalArgumentException(e);
        }

        // Either field may be absent, in which case null reaches the CertificateDetailsRequest.
        final String keystoreType = (String) jsonRequest.get(TransferConstants.KEYSTORE_TYPE_FIELD);
        final String password = (String) jsonRequest.get(TransferConstants.PASSWORD_FIELD);

        return new CertificateDetailsRequest(keystoreType, password);
    }


    /**
     * Trying to serialise a SigningResponse into a string literal with a custom structure.
     * @param signingResponse the SigningResponse
     * @return the signingResponse String
     */
    public String serialiseSigningResponse(SigningResponse signingResponse) {

        final JSONObject response = new JSONObject();

        // Only SUCCESS and FAILURE are handled; any other result leaves the object empty, and "{}"
        // is returned.
        if (SigningResponse.SigningResult.SUCCESS == signingResponse.getSigningResult()) {

            JSONArray jsonSignedItems = new JSONArray();
            response.put("RESULT", "SUCCESS");
            response.put("CERTIFICATE_CHAIN", signingResponse.getCertificateChain());
            // The array is stored before it is filled; the object holds a reference to it, so the
            // items added in the loop below still appear in the output.
            response.put("SIGNED_ITEMS", jsonSignedItems);

            for (SignedItem signedItem : signingResponse.getSignedItems()) {
                final JSONObject jsonSignedItem = new JSONObject();
                // Concatenation turns the id into a string whatever its type; a null id becomes
                // the text "null".
                jsonSignedItem.put("ID", ""+ signedItem.getId());
                jsonSignedItem.put("SIGNED_TEXT", signedItem.getSignedText());
                jsonSignedItems.add(jsonSignedItem);
            }
        }
        else if (SigningResponse.SigningResult.FAILURE == signingResponse.getSigningResult()) {
            response.put("RESULT", "FAILURE");

            JSONArray jsonErrors = new JSONArray();
            int counter = 0;
            // add(counter, …) with counter equal to the current size is a plain append, so errors
            // keep the order in which the response returned them.
            for (SigningError error : signingResponse.getErrors()) {
                final JSONObject jsonError = new JSONObject();
                jsonError.put(SigningError.CODE_FIELD, error.getCode());
                jsonError.put(SigningError.DESCRIPTION_FIELD, error.getDescription());
                jsonError.put(SigningError.STACKTRACE_FIELD, error.getStackTrace());
                jsonErrors.add (counter, jsonError);
                counter++;
            }
            response.put("ERRORS", jsonErrors);
        }
        return response.toString();
    }

    /**
     * Trying to serialise a RetrieveCertificateDetailsResponse into a string literal with a custom structure.
     *
     * @param certDetailsResponse the RetrieveCertificateDetailsResponse
     * @return the RetrieveCertificateDetailsResponse String
     */
    public String serialiseCertificateDetailsResponse( RetrieveCertificateDetailsResponse certDetailsResponse) {

        final JSONObject response = new JSONObject();

        if (RetrieveCertificateDetailsResponse.Result.SUCCESS == certDetailsResponse.getResult()) {

            response.put("RESULT", "SUCCESS");

            // Loop over and add the cert details
            JSONArray jsonCertDetailsList = new JSONArray();
            // As in the signing response, the list is attached first and filled by reference
            // afterwards.
            response.put("CERTIFICATE_DETAILS", jsonCertDetailsList);
            int counter = 0;

            // Each certificate becomes one JSON object keyed by the CertificateDetails field-name
            // constants; null getters are written as JSON null.
            for (CertificateDetails certDetails : certDetailsResponse.getCertificateDetails()) {
                final JSONObject jsonCertDetails = new JSONObject();
                jsonCertDetails.put(CertificateDetails.ALIAS_FIELD, certDetails.getAlias());
                jsonCertDetails.put(CertificateDetails.SUBJECT_NAME_FIELD, certDetails.getSubjectName());
                jsonCertDetails.put(CertificateDetails.SUBJECT_ORGANISATION_FIELD, certDetails.getSubjectOrganisation());
                jsonCertDetails.put(CertificateDetails.SUBJECT_ORGANISATION_UNIT_FIELD, certDetails.getSubjectOrganisationUnit());
                jsonCertDetails.put(CertificateDetails.ABN_FIELD, certDetails.getAbn());
                jsonCertDetails.put(CertificateDetails.ISSUER_NAME_FIELD, certDetails.getIssuerName());
                jsonCertDetails.put(CertificateDetails.ISSUER_ORGANISATION_UNIT_FIELD, certDetails.getIssuerOrganisationUnit());
                jsonCertDetails.put(CertificateDetails.ISSUER_ORGANISATION_FIELD, certDetails.getIssuerOrganisation());
                jsonCertDetails.put(CertificateDetails.VALID_FROM_GMT_FIELD, certDetails.getValidFromGMT());
                jsonCertDetails.put(CertificateDetails.VALID_TO_GMT_FIELD, certDetails.getValidToGMT());
                jsonCertDetails.put(CertificateDetails.USAGE_FIELD, certDetails.getUsage());
                jsonCertDetails.put(CertificateDetails.SERIAL_FIELD, certDetails.getSerial());
                jsonCertDetailsList.add(counter, jsonCertDetails);
                counter++;
            }
        }
        else if (RetrieveCertificateDetailsResponse.Result.FAILURE == certDetailsResponse.getResult()) {
            response.put("RESULT", "FAILURE");

            JSONArray jsonErrors = new JSONArray();
            int counter = 0;
            // Builds the same error objects as the signing response, so clients can read failures
            // from both responses in one way.
            for (SigningError error : certDetailsResponse.getErrors()) {
                final JSONObject jsonError = new JSONObject();
                jsonError.put(SigningError.CODE_FIELD, error.getCode());
                jsonError.put(SigningError.DESCRIPTION_FIELD, error.getDescription());
                jsonError.put(SigningError.STACKTRACE_FIELD, error.getStackTrace());
                jsonErrors.add (counter, jsonError);
                counter++;
            }
            response.put("ERRORS", jsonErrors);
        }

        return response.toString();
    }

    /**
     * Renders an exception's full printed trace, including any "Caused by" sections, as a single
     * string; a null exception gives null rather than an empty string.
     */
    public static String getStackTrace(Exception e) {

        if (e == null) {
            return null;
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        return writer.toString();
    }
}
