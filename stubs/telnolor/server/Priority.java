// Stand-in for the server's priorities.
package telnolor.server;

public enum Priority {
	HIGH
}
