// Stand-in for the server's XMPP error conditions, each with its condition and error type.
package telnolor.xmpp;

public enum Authorization {
	BAD_REQUEST("bad-request", "modify"),
	CONFLICT("conflict", "cancel"),
	FEATURE_NOT_IMPLEMENTED("feature-not-implemented", "cancel"),
	INTERNAL_SERVER_ERROR("internal-server-error", "wait"),
	ITEM_NOT_FOUND("item-not-found", "cancel");

	private final String condition;
	private final String errorType;

	Authorization(String condition, String errorType) {
		this.condition = condition;
		this.errorType = errorType;
	}

	public String getCondition() {
		return condition;
	}

	public String getErrorType() {
		return errorType;
	}
}
