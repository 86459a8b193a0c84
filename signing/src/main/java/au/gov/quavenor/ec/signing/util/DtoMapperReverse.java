package au.gov.quavenor.ec.signing.util;

import au.gov.quavenor.ec.signing.dto.SignableItem;
import au.gov.quavenor.ec.signing.dto.TransferConstants;

import java.util.Collection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Maps DTO's to and from string values in the reverse direction.
 *
 */
public class DtoMapperReverse {

    /*
     * ********************************* Mutators *************************************
     */
    /**
     * Trying to serialise a SigningRequest into a string literal with a custom structure. This is done here rather than
     * putting a requirement on the client to do the honours.
     *
     * @param signableItems the items to sign
     * @param keyStoreType the keystore type
     * @param certificateSelection the certificate selection
     * @param alias the certificate alias, omitted when null
     * @param password the keystore password, omitted when null
     * @return the SigningRequest String
     */
    public String serialiseSigningRequest(Collection<SignableItem> signableItems, String keyStoreType, String certificateSelection, String alias, String password) {

        // JSONObject is a HashMap, so the key order in the output is not fixed.
        JSONObject jsonRequest = new JSONObject();

        jsonRequest.put(TransferConstants.KEYSTORE_TYPE_FIELD, keyStoreType);
        jsonRequest.put(TransferConstants.CERTIFICATE_SELECTION_FIELD, certificateSelection);

        // Alias and password keys are left out when null, and the reading side then sees them as
        // null as well.
        if (alias != null) {
            jsonRequest.put(TransferConstants.CERTIFICATE_ALIAS_FIELD, alias);
        }

        if (password != null) {
            jsonRequest.put(TransferConstants.PASSWORD_FIELD, password);
        }

        JSONArray jsonSignableItems = new JSONArray();

        for (SignableItem signableItem : signableItems) {
            final JSONObject jsonSignableItem = new JSONObject();
            jsonSignableItem.put("ID", signableItem.getId());
            jsonSignableItem.put("TEXT_TO_SIGN", signableItem.getTextToSign());
            // MANIFEST is always written, as JSON null when absent. The text is written unchanged,
            // but the reading side URL-decodes it whenever a manifest is present, so such text
            // must already be URL-encoded.
            jsonSignableItem.put("MANIFEST", signableItem.getManifest());
            jsonSignableItems.add(jsonSignableItem);
        }

        jsonRequest.put(TransferConstants.SIGNABLE_ITEMS, jsonSignableItems);

        return jsonRequest.toString();
    }

    /**
     * Trying to serialise a CertificateDetailsRequest into a string
     * @param keystoreType the keystore type
     * @param password the keystore password
     * @return the CertificateDetailsRequest String
     */
    public String serialiseRetrieveCertificateDetailsRequest( String keystoreType, String password ) {

        JSONObject jsonRequest = new JSONObject();

        // Both keys are always written, with null values written as JSON null.
        jsonRequest.put(TransferConstants.KEYSTORE_TYPE_FIELD, keystoreType);
        jsonRequest.put(TransferConstants.PASSWORD_FIELD, password);

        return jsonRequest.toString();
    }
}
