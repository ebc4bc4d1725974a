// Stand-in for the PLM platform: the error of the search index services.
package com.lanvebex.federated_search.exceptions;

public class FederatedSearchException extends Exception {
	public FederatedSearchException(String message) {
		super(message);
	}
}
