/*
 * Drives the signing window: it checks the session through a client handler, loads certificates,
 * and then signs or cancels, reporting each outcome through IClientHandler.saveSigningResponse.
 * Network calls run in SwingWorker.doInBackground, and view updates follow in done(). Certificate
 * retrieval and signing both go through one OperationProcessor, started on its own thread in the
 * constructor. performOperation puts an Operation on its requestQueue and blocks on its
 * responseQueue. The model carries the session details and the chosen certificate between these
 * steps.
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
	
	private ISigningAppModel model ;
	private ISigningAppView view;
	private IClientHandler clientHandler;
	private OperationProcessor operationProcessor;
	private Thread operationProcessorThread;
	
	public SigningAppPresenter(ISigningAppModel model, ISigningAppView view, IClientHandler p_clientHandler) {
		this.model  = model;
		this.view = view;
		this.clientHandler = p_clientHandler;

		// Started once per presenter; every later performOperation call depends on this thread
		// taking requests from requestQueue.
		operationProcessor = new OperationProcessor();
		operationProcessorThread = new Thread(operationProcessor);
		operationProcessorThread.start();
	}

	@Override
	public void run() {
		view.displayWaitCursor();
		final SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean,Void>() {
			@Override
			public Boolean doInBackground() {
				return SigningAppPresenter.this.clientHandler.validateDirectLink(SigningAppPresenter.this.model);
			}	
			
			@Override
			public void done() {
				try {
					// An exception thrown in doInBackground arrives here as ExecutionException. It
					// is printed, and the link that could not be validated is an invalid session.
					boolean isSessionValid = get().booleanValue();
					System.out.println("isSessionValid: "+isSessionValid);
					if(!isSessionValid){
						view.invalidSession();
					}
					else if(!SigningAppPresenter.this.clientHandler.validateVersion(SigningAppPresenter.this.model)){
						view.invalidVersion();
					}
					else{
						List<CertificateDetails> certificates = retrieveCertificates(model.getCertificateRequest());
						if(certificates!=null && certificates.size()>0){
							useCertificates(certificates);
							view.open();
							view.displayNormalCursor();
						}
						else{
							noCertificatesFound();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
					view.invalidSession();
				}    
			}
		};
		worker.execute();
	}
	
	@Override
	public void displayCertificates() {
		view.displayCertificatesDialog(model.getSelectedCertificate());
	}
	
	@Override
	public void signDocuments() {
		view.disableButtons();
		view.displayWaitCursor();
		
		final SwingWorker<String, Void> worker = new SwingWorker<String,Void>() {
			@Override
			public String doInBackground() {
				String signedMetadata = SigningAppPresenter.this.signDocuments(model.getSigningRequest());
				return SigningAppPresenter.this.clientHandler.saveSigningResponse(signedMetadata, SigningAppPresenter.this.model);
			}
			
				@Override
				public void done() {
					System.out.println("Signing finished.");
					try {
						String result = get();
						
						// Any result other than "success", including null, goes to signingFailed,
						// as does an exception while signing or saving. The view is closed either way.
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
	
	@Override
	public void cancelSigning() {
		view.disableButtons();
		view.displayWaitCursor();
		
		final SwingWorker<Void, Void> worker = new SwingWorker<Void,Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				SigningAppPresenter.this.clientHandler.saveSigningResponse("cancel", SigningAppPresenter.this.model);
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

	@Override
	public void selectCertificate(int index) {
		model.setSelectedCertificate(index);
		view.setCertificateDetails(model.getSelectedCertificate());
		view.enableSigning();
	}
	
	@Override
	public void showCertificateDetails(int i) {
		view.showCertificateDetails(model.getCertificate(i));
	}

	@Override
	public void hideCertificates() {
		view.closeCertificateDialog();
	}

	@Override
	public void certificateSelected() {
		view.enableSelectButton();
		view.enableDetailsButton();
	}
	
	/**
	 * Each call puts one Operation and then takes the next object from responseQueue, so requests
	 * and answers are matched only by order. An interrupt while waiting gives null, which callers
	 * meet as a failed retrieval or a failed request. Any other exception is logged and rethrown.
	 */
	private Object performOperation(String operationType, String payload)throws Exception {
		Object returnObj;
		
        try {
    		System.out.println("add operation "+operationType);
            operationProcessor.requestQueue.put(new Operation(operationType, payload));
            //wait for operation to complete
            returnObj = operationProcessor.responseQueue.take();
        } 
        catch (InterruptedException e) {
        	System.out.println("InterruptedException: Most likely cause is a page reload");
        	return null;
        }catch (Exception e) {
        	System.out.println("Error occurred in performOperation.");
			e.printStackTrace();
			throw e;
		}

    	return returnObj;
	}
	
	/**
	 * Retrieves the list of certificates available to the user through the operation processor
	 * @param certificateRequest - the certificate request payload
	 * @return List<CertificateDetails> - list of available certificates, or null on failure
	 */
	private List<CertificateDetails> retrieveCertificates(String certificateRequest) {
		try {
			System.out.println("certificateRequest: " + certificateRequest);
			RetrieveCertificateDetailsResponse retrieveCertificateDetailsResponse = 
					(RetrieveCertificateDetailsResponse) performOperation(TransferConstants.OPERATION_TYPE_RETRIEVE_CERTIFICATE_DETAILS, certificateRequest);
			
			// A null response, as after an interrupt, makes getResult throw NullPointerException.
			// The catch below turns that into null, so run() goes on to noCertificatesFound.
			if (retrieveCertificateDetailsResponse.getResult() != RetrieveCertificateDetailsResponse.Result.SUCCESS) {
				return null;
			}
			
			return (List) retrieveCertificateDetailsResponse.getCertificateDetails();
		}
		catch (Exception e) {
			System.out.println("Error occurred while trying to retrieve certificates.");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Signs each request in the given JSON array with the selected certificate
	 * @param signingRequest - JSON array of signing requests
	 * @return String - JSON object holding the certificate alias and the signing responses
	 */
	private String signDocuments(String signingRequest) {
		// signingRequest must parse to a JSON array of strings, and each string to a JSON object.
		// Each request object gets the selected certificate's alias before it is sent as a sign
		// operation.
		JSONArray jsonSigningRequestArray = (JSONArray) ObjectUtils.parse(signingRequest);
		JSONArray responseArray = new JSONArray();
		
		Iterator iterator = jsonSigningRequestArray.iterator();
		while (iterator.hasNext()) {
			String signingRequestStr = (String)iterator.next();
			try {
				JSONObject signingRequestObj = (JSONObject) ObjectUtils.parse(signingRequestStr);
				signingRequestObj.put(TransferConstants.CERTIFICATE_ALIAS_FIELD, model.getSelectedCertificate().getAlias());
				
				String signingResponse = (String) performOperation(TransferConstants.OPERATION_TYPE_SIGN, signingRequestObj.toString());
				JSONObject signingResponseObj = (JSONObject) ObjectUtils.parse(signingResponse);
				// Responses are appended in request order, one per request, whether it succeeded
				// or failed.
				responseArray.add(signingResponseObj);
			} catch (Exception e) {
				// A request that fails here is answered with a FAILURE response in its place.
				e.printStackTrace();
				SigningResponse failure = new SigningResponse();
				failure.setSigningResult(SigningResponse.SigningResult.FAILURE);
				failure.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_SIGN, e.getMessage(), DtoMapper.getStackTrace(e)));
				responseArray.add(ObjectUtils.parse(new DtoMapper().serialiseSigningResponse(failure)));
			}
		}
		
		JSONObject responseObject = new JSONObject();
		// With no certificate selected, each request fails inside the loop, and then this line
		// throws NullPointerException. The worker's done() reports that through signingFailed with
		// the exception's message.
		responseObject.put(TransferConstants.CERTIFICATE_ALIAS_FIELD, model.getSelectedCertificate().getAlias());
		responseObject.put("SIGNING_RESPONSE", responseArray);
		
		return responseObject.toString();
	}    
	
	/**
	 * No certificates found - report it back to the server and close the view
	 */
	private void noCertificatesFound() {
		final SwingWorker<Void, Void> worker = new SwingWorker<Void,Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				SigningAppPresenter.this.clientHandler.saveSigningResponse("install_certificate", SigningAppPresenter.this.model);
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
	 * Populate the view with the available certificates and select the default certificate if there is one
	 */
	private void useCertificates(List<CertificateDetails> certificates) {
		// The list is stored in the model first, because getDefaultCertificate and later
		// selectCertificate read it from there.
		model.setAvailableCertificates(certificates);
		view.initCertificatesComponent(certificates);
		view.enableCancelButton();
		view.enableCertificatesButton();
		
		CertificateDetails defaultCertificate = null;
		try {
			defaultCertificate = model.getDefaultCertificate();
			// When no candidate matches, the view is asked to choose a default itself. A duplicate
			// top candidate shows the warning instead, and enableSigning is not called.
			if (defaultCertificate == null) {
				view.selectDefaultCertificate();
			} else {
				model.setSelectedCertificate(defaultCertificate);
				view.setCertificateDetails(defaultCertificate);
				view.enableSigning();
			}
		} catch (DuplicateCertificateException e) {
			view.enableDuplicateCertificateWarning();
		}
	}
}
