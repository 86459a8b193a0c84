package au.gov.quavenor.ec.signing;

import au.gov.quavenor.ec.signing.crypto.RetrieveCertificateDetailsCommand;
import au.gov.quavenor.ec.signing.crypto.SigningCommand;
import au.gov.quavenor.ec.signing.dto.TransferConstants;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Serves operations one at a time: each Operation taken from requestQueue gets exactly one answer
 * on responseQueue. Certificate details are answered as the RetrieveCertificateDetailsResponse
 * itself, signing as the JSON string of the signing response. The thread ends when interrupted.
 */
public class OperationProcessor implements Runnable {

	public final BlockingQueue<Operation> requestQueue = new LinkedBlockingQueue<Operation>();
	public final BlockingQueue<Object> responseQueue = new LinkedBlockingQueue<Object>();

	public void run() {
		try {
			while (true) {
				Operation operation = requestQueue.take();
				System.out.println("process operation " + operation.getType());
				Object response;
				if (TransferConstants.OPERATION_TYPE_RETRIEVE_CERTIFICATE_DETAILS.equals(operation.getType())) {
					response = new RetrieveCertificateDetailsCommand().retrieveCertificateDetails(operation.getPayload());
				} else if (TransferConstants.OPERATION_TYPE_SIGN.equals(operation.getType())) {
					response = new SigningCommand().sign(operation.getPayload());
				} else {
					response = new UnsupportedOperationException("Operation type: " + operation.getType() + " not supported");
				}
				responseQueue.put(response);
			}
		} catch (InterruptedException e) {
			System.out.println("OperationProcessor stopped.");
		}
	}
}
