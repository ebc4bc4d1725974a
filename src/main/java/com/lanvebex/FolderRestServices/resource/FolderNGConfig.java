/*
 * Publishes FolderNGResource as the only service of the JAX-RS application served under
 * /resources/v1/FolderManagement.
 */
package com.lanvebex.FolderRestServices.resource;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/v1/FolderManagement")
public class FolderNGConfig extends ModelerBase{

	
	@Override
	public Class<?>[] getServices() {
		return new Class<?>[] {FolderNGResource.class};
	}

}
