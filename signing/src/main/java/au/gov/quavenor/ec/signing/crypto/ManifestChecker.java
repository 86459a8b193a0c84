/*
 * Checks each signable item's text against its base64-encoded manifest with the SmimeClientSupport
 * validator, and stops at the first item that fails. Both helpers are created once per checker and
 * reused for every item. An empty collection passes without any validation.
 */
package au.gov.quavenor.ec.signing.crypto;

import au.com.saltgroup.smime.client.SmimeClientSupport;
import au.gov.quavenor.ec.signing.dto.SignableItem;
import au.gov.quavenor.ec.signing.util.Base64Utils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

public class ManifestChecker {
 
    
    private final Base64Utils base64Utils = new Base64Utils();
    
    private final SmimeClientSupport smimeClientSupport = new SmimeClientSupport();
        
    public void checkSignableItems(Collection<SignableItem> signableItems) throws ManifestValidationException{
        
        Iterator<SignableItem> iterator = signableItems.iterator();
        while (iterator.hasNext()) {

            SignableItem signableItem = iterator.next();
            String textToSign = signableItem.getTextToSign();
            
            System.out.println("textToSign: "+textToSign);
            
            String manifest = signableItem.getManifest();
            
            
            // The manifest arrives base64-encoded, and its decoded bytes go to the validator
            // together with the text.
            byte[] manifestBytes = base64Utils.base64Decode(manifest);

            
            // Collects the validator's description of any problem, which is read only when the
            // result is not VALID.
            StringWriter validityProblemMessage = new StringWriter();
            
            
            // The text is validated as its UTF-8 bytes, so non-ASCII characters reach the
            // validator in that encoding.
            SmimeClientSupport.ValidityResultType result = smimeClientSupport.validateManifest(new ByteArrayInputStream(textToSign.getBytes(StandardCharsets.UTF_8)),manifestBytes,validityProblemMessage);
            
            // Any result other than VALID ends the loop by throwing, so later items go unchecked;
            // the message reads as the result name, a colon, then the problem text.
            if(SmimeClientSupport.ValidityResultType.VALID != result) {
                
                String errorType = result.toString();
                        
                String problemMessage = validityProblemMessage.toString();
                
                System.out.println("Signable text and manifest do not correlate");
                System.out.println("Error type: "+errorType );
                System.out.println("Problem message: "+ problemMessage );
                
                throw new ManifestValidationException(errorType+": "+problemMessage);
            }
            
                   
        }
        
    }
    
}
