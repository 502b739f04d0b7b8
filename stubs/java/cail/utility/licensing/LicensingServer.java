package cail.utility.licensing;

/**
 * STAND-IN for the licence server, which can't be had here. It refuses every request: authorize
 * answers with a refusal and there is never anything to deauthorize.
 */
public class LicensingServer {
	public LicensingServer(String sRealPath) {
	}
	public String authorize(String sRequest) {
		return "Licence refused: no licence server is available.";
	}
	public void deauthorize(String sLicence) {
	}
}
