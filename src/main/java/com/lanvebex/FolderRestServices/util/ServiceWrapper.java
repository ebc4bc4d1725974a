package com.lanvebex.FolderRestServices.util;

import jakarta.ws.rs.core.Response;

import matrix.db.Context;

/**
 * The {@code ServiceWrapper} interface provides a generic way to execute operations
 * within a given {@link matrix.db.Context}.
 * <p>
 * Implementations of this interface can be used to encapsulate service logic
 * and return a {@link jakarta.ws.rs.core.Response} (e.g. for REST endpoints).
 */
public interface ServiceWrapper {

	/**
     * Executes the service logic using the provided 3DExperience {@link matrix.db.Context}.
     *
     * @param context the matrix context used for the execution (may contain user/session info)
     * @return a JAX-RS {@link Response} representing the result of the operation
     * @throws Exception if an error occurs during the execution
     */
	public Response execute(Context context) throws Exception;

}
