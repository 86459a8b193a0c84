/*
 * Drives the signing window: it checks the link and version with the server, loads local
 * certificates, lets the user choose one, and signs or cancels. Server calls run in SwingWorker
 * background methods, and view updates happen in done(). Certificate lookup and signing go to an
 * OperationProcessor on its own thread: each call puts one request on its queue and blocks for one
 * response. The signing, cancel and no-certificate paths post a response through the
 * IClientHandler, then close the view.
 */
package au.gov.quavenor.ec.signing.ui.presenter;

import au.gov.quavenor.ec.signing.Operation;
import au.gov.quavenor.ec.signing.OperationProcessor;
import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.dto.RetrieveCertificateDetailsResponse;
import au.gov.quavenor.ec.signing.dto.SigningError;
import au.gov.quavenor.ec.signing.dto.SigningResponse;
import au.gov.quavenor.ec.signing.dto.TransferConstants;
import au.gov.quavenor.ec.signing.ui.model.ISigningAppModel;
import au.gov.quavenor.ec.signing.ui.view.ISigningAppView;
import au.gov.quavenor.ec.signing.util.DtoMapper;
import au.gov.quavenor.ec.signing.util.DuplicateCertificateException;
import au.gov.quavenor.ec.signing.util.ObjectUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SigningAppPresenter implements ISigningAppPresenter {
	
	private ISigningAppModel model;
	private ISigningAppView view;
	private IClientHandler clientHandler;
	
	/**
	 * Shared by every performOperation call; answers are matched to requests only by order, one
	 * take after each put.
	 */
	private OperationProcessor operationProcessor;
	private Thread operationProcessorThread;
	
	public SigningAppPresenter(ISigningAppModel model, ISigningAppView view, IClientHandler clientHandler) {
		this.model = model;
		this.view = view;
		this.clientHandler = clientHandler;
		
		operationProcessor = new OperationProcessor();
		// Started in the constructor, so the processor thread is already running before run()
		// first queues an operation.
		operationProcessorThread = new Thread(operationProcessor);
		operationProcessorThread.start();
	}
	
	public void run() {
		view.displayWaitCursor();
		
		SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {

			@Override
			public Boolean doInBackground() {
				// The handlers shown make blocking HTTP calls here, off the event dispatch thread.
				return clientHandler.validateDirectLink(model);
			}

			@Override
			public void done() {
				try {
					// get() rethrows any exception from doInBackground wrapped in
					// ExecutionException, which is handled below.
					boolean isSessionValid = get();
					System.out.println("isSessionValid: "+ isSessionValid);
					
					if (!isSessionValid) {
						view.invalidSession();
					} else if(!clientHandler.validateVersion(model)){
						view.invalidVersion();
					} else {
						List<CertificateDetails> certificates = retrieveCertificates(model.getCertificateRequest());
						// A null from retrieveCertificates and an empty list are handled alike:
						// the server is told to install a certificate and the window never opens.
						if (certificates != null && certificates.size() > 0) {
							useCertificates(certificates);
							view.open();
							view.displayNormalCursor();
						}
						else {
							noCertificatesFound();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					// A link that could not be validated is an invalid session.
					e.printStackTrace();
					view.invalidSession();
				}
			}
		};
		worker.execute();
	}

	
	public void displayCertificates() {
		view.displayCertificatesDialog(model.getSelectedCertificate());
	}

	
	/**
	 * Signs every request, then posts the combined result. Any result other than the exact text
	 * "success", or an exception while signing or saving, is shown as a failure, and the view
	 * closes in every case.
	 */
	public void signDocuments() {
		// Buttons are disabled first so the user cannot start a second sign or cancel while this
		// one runs.
		view.disableButtons();
		view.displayWaitCursor();
		
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {

			@Override
			public String doInBackground() {
				// Signing and posting happen in one background call, so the server receives a
				// single combined response covering every request.
				String signedMetadata = signDocuments(model.getSigningRequest());
				return clientHandler.saveSigningResponse(signedMetadata, model);
			}

			@Override
			public void done() {
				System.out.println("Signing finished.");
				try {
					String result = get();
					if (!"success".equals(result)) {
						view.signingFailed(result);
					}
					view.close();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
					view.signingFailed(e.getMessage());
					view.close();
				}
			}
		};
		worker.execute();
	}

	
	public void cancelSigning() {
		view.disableButtons();
		view.displayWaitCursor();
		
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				// Posts the literal cancel value; done() closes the view whether or not the post
				// throws, since it never calls get().
				clientHandler.saveSigningResponse("cancel", model);
				System.out.println("Signing cancelled.");
				return null;
			}

			@Override
			protected void done() {
				view.close();
			}
		};
		worker.execute();
	}

	
	public void selectCertificate(int index) {
		// The index is resolved against the list that useCertificates stored in the model.
		model.setSelectedCertificate(index);
		view.setCertificateDetails(model.getSelectedCertificate());
		view.enableSigning();
	}

	
	public void showCertificateDetails(int index) {
		view.showCertificateDetails(model.getCertificate(index));
	}

	
	public void hideCertificates() {
		view.closeCertificateDialog();
	}

	
	public void certificateSelected() {
		view.enableSelectButton();
		view.enableDetailsButton();
	}
	
	/**
	 * Callers cast the returned Object to the type expected for that operation. An interrupt while
	 * waiting returns null, which callers must treat as failure; other exceptions are logged and
	 * rethrown.
	 */
	private Object performOperation(String operationType, String payload) throws Exception {
		try {
			System.out.println("add operation "+operationType);
			operationProcessor.requestQueue.put(new Operation(operationType, payload));
			return operationProcessor.responseQueue.take();
		} catch (InterruptedException e) {
			System.out.println("InterruptedException: Most likely cause is a page reload");
			return null;
		} catch (Exception e) {
			System.out.println("Error occurred in performOperation.");
			e.printStackTrace();
			throw e;
		}
	}
	
	private List<CertificateDetails> retrieveCertificates(String certificateRequest) {
		try {
			System.out.println("certificateRequest: "+ certificateRequest);
			RetrieveCertificateDetailsResponse retrieveCertificateDetailsResponse = (RetrieveCertificateDetailsResponse) performOperation(
					TransferConstants.OPERATION_TYPE_RETRIEVE_CERTIFICATE_DETAILS, certificateRequest);

			// A null response fails here with a NullPointerException, and a wrong type fails the
			// cast above; both, like a non-SUCCESS result, end as null.
			if (retrieveCertificateDetailsResponse.getResult() != RetrieveCertificateDetailsResponse.Result.SUCCESS) {
				return null;
			}

			return (List) retrieveCertificateDetailsResponse.getCertificateDetails();
		} catch (Exception e) {
			System.out.println("Error occurred while trying to retrieve certificates.");
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Each array element is itself a JSON string. It is parsed and tagged with the selected
	 * certificate's alias before signing, so a selection is required. A failing element is logged
	 * and answered with a FAILURE response in its place, so each request has its response.
	 */
	private String signDocuments(String signingRequest) {
		// signingRequest is a JSONArray whose string elements are
		// JSONObjects.
		JSONArray jsonSigningRequestArray = (JSONArray) ObjectUtils.parse(signingRequest);
		JSONArray responseArray = new JSONArray();

		Iterator iterator = jsonSigningRequestArray.iterator();
		while (iterator.hasNext()) {
			// A non-string element throws ClassCastException outside the try below, ending the
			// whole loop rather than one entry.
			String signingRequestStr = (String) iterator.next();
			try {
				JSONObject signingRequestObj = (JSONObject) ObjectUtils.parse(signingRequestStr);
				// Throws when no certificate is selected; the catch below records that as a
				// FAILURE response for this element.
				signingRequestObj.put(TransferConstants.CERTIFICATE_ALIAS_FIELD, model.getSelectedCertificate().getAlias());

				String signingResponse = (String) performOperation(TransferConstants.OPERATION_TYPE_SIGN, signingRequestObj.toString());

				JSONObject signingResponseObj = (JSONObject) ObjectUtils.parse(signingResponse);

				responseArray.add(signingResponseObj);

			} catch (Exception e) {
				e.printStackTrace();
				// The failure is serialised and parsed back so it sits in responseArray as a
				// JSONObject, like the successful responses.
				SigningResponse failure = new SigningResponse();
				failure.setSigningResult(SigningResponse.SigningResult.FAILURE);
				failure.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_SIGN, e.getMessage(), DtoMapper.getStackTrace(e)));
				responseArray.add(ObjectUtils.parse(new DtoMapper().serialiseSigningResponse(failure)));
			}
		}

		JSONObject responseObject = new JSONObject();
		responseObject.put(TransferConstants.CERTIFICATE_ALIAS_FIELD, model.getSelectedCertificate().getAlias());
		// Result shape: {alias field: selected alias, SIGNING_RESPONSE: [one object per request,
		// in request order]}.
		responseObject.put("SIGNING_RESPONSE", responseArray);
		return responseObject.toString();
	}
	
	/**
	 * The server is told to install a certificate, and the view closes once that post finishes,
	 * even if it failed.
	 */
	private void noCertificatesFound() {
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				clientHandler.saveSigningResponse(IClientHandler.SIGNING_RESPONSE_INSTALL_CERTIFICATE, model);
				System.out.println("No certificates found.");
				return null;
			}

			@Override
			protected void done() {
				view.close();
			}
		};
		worker.execute();
	}
	
	/**
	 * The list goes into the model before getDefaultCertificate reads it. With no default, the
	 * view picks its own selection; with duplicates, signing is left disabled and a warning shows
	 * instead.
	 */
	private void useCertificates(List<CertificateDetails> certificates) {
		model.setAvailableCertificates(certificates);
		view.initCertificatesComponent(certificates);
		view.enableCancelButton();
		view.enableCertificatesButton();
		
		CertificateDetails defaultCertificate = null;
		try {
			defaultCertificate = model.getDefaultCertificate();
			if (defaultCertificate == null) {
				view.selectDefaultCertificate();
			} else {
				model.setSelectedCertificate(defaultCertificate);
				view.setCertificateDetails(defaultCertificate);
				view.enableSigning();
			}
		} catch(DuplicateCertificateException e) {
			view.enableDuplicateCertificateWarning();
		}
	}
}
