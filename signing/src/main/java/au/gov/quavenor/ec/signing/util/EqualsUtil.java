/*
 * Compares two CertificateDetails on three fields only (ABN, subject name and valid-to date), so
 * objects that differ only in alias, serial or other fields count as equal.
 */
package au.gov.quavenor.ec.signing.util;

import au.gov.quavenor.ec.signing.dto.CertificateDetails;

/**
 * Equality helpers.
 *
 */
public class EqualsUtil {

	// -------------------------------------------------------------------------------------------
	/**
	 * Checks two certificate details for equality on ABN, subject name and valid-to date, including null handling.
	 * 
	 */
	public static boolean areEqual(CertificateDetails o1, CertificateDetails o2) {
		if (o1 == o2) {
			return true;
		}
		if ((o1 == null) || (o2 == null)) {
			return false;
		}
		// Requires exactly the same runtime class, so a subclass instance never equals a base
		// instance.
		if (o1.getClass() != o2.getClass()) {
			return false;
		}
		// In each field, two nulls match, while a null against a value fails.
		if (o1.getAbn() == null) {
			if (o2.getAbn() != null) {
				return false;
			}
		}
		else if (!o1.getAbn().equals(o2.getAbn())) {
			return false;
		}
		if (o1.getSubjectName() == null) {
			if (o2.getSubjectName() != null) {
				return false;
			}
		}
		else if (!o1.getSubjectName().equals(o2.getSubjectName())) {
			return false;
		}
		if (o1.getValidToGMT() == null) {
			if (o2.getValidToGMT() != null) {
				return false;
			}
		}
		else if (!o1.getValidToGMT().equals(o2.getValidToGMT())) {
			return false;
		}
		return true;
	}
}
