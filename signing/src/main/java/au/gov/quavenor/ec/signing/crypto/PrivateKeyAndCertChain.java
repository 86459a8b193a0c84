/*
 * Mutable holder that pairs a private key with its certificate chain and, optionally, the provider
 * of the key store it came from. Each field stays null until set.
 */
package au.gov.quavenor.ec.signing.crypto;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;

public final class PrivateKeyAndCertChain {

	private PrivateKey privateKey;
	private Certificate[] certificationChain;
	private Provider provider;

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey key) {
		this.privateKey = key;
	}

	public Certificate[] getCertificationChain() {
		return certificationChain;
	}

	public void setCertificationChain(Certificate[] chain) {
		this.certificationChain = chain;
	}

	public Provider getProvider(){

		return provider;
	}

	public void setProvider(Provider p){

		this.provider = p;
	}

	/**
	 * Only findCertWithLatestExpiry sets the provider, so results from findByAlias report false
	 * here.
	 */
	public boolean isProviderSet(){

		if(null != provider) {

			return true;

		}
		else {

			return false;

		}

	}
}
