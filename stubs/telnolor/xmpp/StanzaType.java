// Stand-in for the server's stanza types (the type attribute).
package telnolor.xmpp;

public enum StanzaType {
	get, set, result, error, unavailable
}
