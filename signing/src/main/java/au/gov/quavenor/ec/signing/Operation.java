package au.gov.quavenor.ec.signing;

/**
 * One request to the OperationProcessor: an operation type from TransferConstants and its JSON
 * payload.
 */
public class Operation {

	private final String type;
	private final String payload;

	public Operation(String type, String payload) {
		this.type = type;
		this.payload = payload;
	}

	public String getType() {
		return type;
	}

	public String getPayload() {
		return payload;
	}
}
