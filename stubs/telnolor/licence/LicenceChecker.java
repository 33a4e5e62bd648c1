// Stand-in for the server's licence checker: no licence key exists here, so it grants nothing.
package telnolor.licence;

public class LicenceChecker {

	private LicenceChecker() {
	}

	public static LicenceChecker getLicenceChecker(String product) {
		return new LicenceChecker();
	}
}
