// Stand-in for the server's exception of a wrong configuration.
package telnolor.conf;

public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}
}
