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
 * Converts between JSON strings and DTOs with json-simple. Parse failures are rethrown as
 * IllegalArgumentException.
 */
public class DtoMapper {

    /**
     * Every method of this mapper reuses this one parser instance.
     */
    private final JSONParser parser;

    public DtoMapper() {
        parser = new JSONParser();
    }

    /**
     * Deserialises a JSON string that represents an array of Signing Requests
     */
    public List<String> deserialiseSigningRequestArray(String signingRequestJsonString) {

        JSONArray jsonSigningRequestArray = null;

        try {
            // A top-level value that is not an array fails the cast inside the try and is
            // therefore reported as IllegalArgumentException.
            jsonSigningRequestArray = (JSONArray) parser.parse(new StringReader(signingRequestJsonString));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        List<String> signingRequestList = new ArrayList<>();

        Iterator iterator = jsonSigningRequestArray.iterator();

        while (iterator.hasNext()) {
            // Each element must be a JSON string. Any other type throws ClassCastException here,
            // outside the try.
            String signingRequest = (String) iterator.next();
            signingRequestList.add(signingRequest);
        }
        return signingRequestList;
    }

    /**
     * Deserialises a JSON string that represents a Signing Request DTO to a Signing Request object.
     * @param signingRequestJsonString Signing Request in JSON String format to be deserialised
     */
    public SigningRequest deserialiseSigningRequest(String signingRequestJsonString) {
        // Prepare container for response
        Collection<SignableItem> signableItems = new ArrayList<>();
        JSONObject jsonSigningRequest = null;
        try {
            // Retrieve single JSON component
            jsonSigningRequest = (JSONObject) parser.parse(new StringReader(signingRequestJsonString));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        // A missing field yields null, and nothing here rejects it.
        String certificateSelection = (String) jsonSigningRequest.get(TransferConstants.CERTIFICATE_SELECTION_FIELD);
        String alias = (String) jsonSigningRequest.get(TransferConstants.CERTIFICATE_ALIAS_FIELD);
        String password = (String) jsonSigningRequest.get(TransferConstants.PASSWORD_FIELD);
        String keyStoreType = (String) jsonSigningRequest.get(TransferConstants.KEYSTORE_TYPE_FIELD);
        // The signable items array is required: without it, size() throws NullPointerException.
        JSONArray jsonSignableItems = (JSONArray) jsonSigningRequest.get(TransferConstants.SIGNABLE_ITEMS);
        for (int i = 0; i < jsonSignableItems.size(); i++) {
            JSONObject jsonSignableItem = (JSONObject) jsonSignableItems.get(i);

            String id = (String) jsonSignableItem.get("ID");
            String manifest = (String) jsonSignableItem.get("MANIFEST");
            String textToSign = (String) jsonSignableItem.get("TEXT_TO_SIGN");

            // TEXT_TO_SIGN is URL-decoded only when a MANIFEST is present and is otherwise kept as
            // sent. Decoding turns '+' into a space, so "a%2Bb+c" becomes "a+b c".
            if (manifest != null) {
                try {
                    textToSign = URLDecoder.decode(textToSign, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 must be supported by every Java platform, so this is not expected to
                    // be thrown.
                    throw new IllegalArgumentException(e);
                }
            }

            SignableItem signableItem = new SignableItem();
            signableItem.setId(id);
            signableItem.setTextToSign(textToSign);
            signableItem.setManifest(manifest);
            signableItems.add(signableItem);
        }

        // The constructor takes the keystore type first, not in the order the fields were read.
        SigningRequest signingRequest = new SigningRequest(keyStoreType, certificateSelection, alias, password, signableItems);
        return signingRequest;
    }

    /**
     * Deserialises a JSON string that represents a Certificate Details Request DTO to
     * a Certificate Details Request object.
     */
    public CertificateDetailsRequest deserialiseCertificateDetailsRequest(String jsonRequestString) {
        // Writes to standard output on every call.
        System.out.println("DtoMapperReverse.deserialiseCertificateDetailsRequest");

        JSONObject jsonRequest = null;
        try {
            // Retrieve single JSON component
            jsonRequest = (JSONObject) parser.parse(new StringReader(jsonRequestString));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        String keystoreType = (String) jsonRequest.get(TransferConstants.KEYSTORE_TYPE_FIELD);
        String password = (String) jsonRequest.get(TransferConstants.PASSWORD_FIELD);

        return new CertificateDetailsRequest(keystoreType, password);
    }

    /**
     * Serialises a Signing Response object to a JSON String. The Signing Response
     * object may be of Success or Failure type. If it is of Success type, the response
     * will contain the certificate chain and the signatures. If the Signing Response
     * is of Failure type, it will contain a list of errors.
     */
    public String serialiseSigningResponse(SigningResponse signingResponse) {
        JSONObject response = new JSONObject();
        // A result that is neither SUCCESS nor FAILURE serialises to "{}".
        if (SigningResponse.SigningResult.SUCCESS == signingResponse.getSigningResult()) {
            JSONArray jsonSignedItems = new JSONArray();
            response.put("RESULT", "SUCCESS");
            response.put("CERTIFICATE_CHAIN", signingResponse.getCertificateChain());
            response.put("SIGNED_ITEMS", jsonSignedItems);
            for (SignedItem signedItem : signingResponse.getSignedItems()) {
                JSONObject jsonSignedItem = new JSONObject();
                // Concatenating with "" makes the ID always a JSON string, or "null" when the ID
                // is null.
                jsonSignedItem.put("ID", "" + signedItem.getId());
                jsonSignedItem.put("SIGNED_TEXT", signedItem.getSignedText());
                jsonSignedItems.add(jsonSignedItem);
            }

        } else if (SigningResponse.SigningResult.FAILURE == signingResponse.getSigningResult()) {
            response.put("RESULT", "FAILURE");
            JSONArray jsonErrors = new JSONArray();
            int counter = 0;
            for (SigningError error : signingResponse.getErrors()) {
                JSONObject jsonError = new JSONObject();
                jsonError.put(SigningError.CODE_FIELD, error.getCode());
                jsonError.put(SigningError.DESCRIPTION_FIELD, error.getDescription());
                jsonError.put(SigningError.STACKTRACE_FIELD, error.getStackTrace());
                // counter always equals the array size, so add(counter, ...) appends the errors in
                // iteration order.
                jsonErrors.add(counter, jsonError);
                counter++;
            }
            response.put("ERRORS", jsonErrors);
        }
        return response.toString();
    }

    /**
     * Serialises a Certificate Details Response object to a JSON String. The Certificate
     * Details Response object may be of Success or Failure type. If it is of Success type,
     * the response will contain the certificate details. If the Certificate Details
     * Response is of Failure type, it will contain a list of errors.
     */
    public String serialiseCertificateDetailsResponse(
            RetrieveCertificateDetailsResponse certDetailsResponse) {
        JSONObject response = new JSONObject();
        if (RetrieveCertificateDetailsResponse.Result.SUCCESS == certDetailsResponse.getResult()) {
            response.put("RESULT", "SUCCESS");
            JSONArray jsonCertDetailsList = new JSONArray();
            response.put("CERTIFICATE_DETAILS", jsonCertDetailsList);

            int counter = 0;
            for (CertificateDetails certDetails : certDetailsResponse.getCertificateDetails()) {
                // Every field is written even when null, and json-simple emits that as JSON null.
                JSONObject jsonCertDetails = new JSONObject();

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

                // Appends, because counter tracks the current size of the list.
                jsonCertDetailsList.add(counter, jsonCertDetails);
                counter++;
            }

        } else if (RetrieveCertificateDetailsResponse.Result.FAILURE == certDetailsResponse.getResult()) {
            response.put("RESULT", "FAILURE");
            JSONArray jsonErrors = new JSONArray();
            int counter = 0;
            for (SigningError error : certDetailsResponse.getErrors()) {
                JSONObject jsonError = new JSONObject();
                jsonError.put(SigningError.CODE_FIELD, error.getCode());
                jsonError.put(SigningError.DESCRIPTION_FIELD, error.getDescription());
                jsonError.put(SigningError.STACKTRACE_FIELD, error.getStackTrace());
                jsonErrors.add(counter, jsonError);
                counter++;
            }
            response.put("ERRORS", jsonErrors);
        }
        return response.toString();
    }

    /**
     * Utility method to get the stack trace information from an exception as String
     * @param e Exception to get from
     * @return String with stack trace and exception information
     */
    public static String getStackTrace(Exception e) {
        // A null exception gives null, which json-simple writes as JSON null.
        if (e == null) {
            return null;
        } else {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            return writer.toString();
        }
    }
}
