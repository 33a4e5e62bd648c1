// Stand-in for the server's packet permissions.
package telnolor.server;

public enum Permissions {
	NONE, AUTH, ADMIN
}
