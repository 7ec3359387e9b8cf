/*
 * Serves the trigger graph overview over GET. Admins receive every element from
 * TriggerGraphOverviewComponent, and other users only the elements for their user ID.
 */
package com.torrerio.imanager.rest.resources;

import com.torrerio.ibase.jersey2ext.shiro.annotations.Principal;
import com.torrerio.ibase.jersey2ext.shiro.annotations.Role;
import com.torrerio.imanager.commontypes.TriggerOverviewElement;
import com.torrerio.imanager.components.TriggerGraphOverviewComponent;
import com.torrerio.imanager.security.core.UserId;

import javax.ws.rs.GET;

public class GraphOverviewResource {
	
	/**
	 * Set through setTriggerGraphOverviewComponent before get is called.
	 */
	private TriggerGraphOverviewComponent overviewComponent;
	
	public void setTriggerGraphOverviewComponent(TriggerGraphOverviewComponent value){
		this.overviewComponent = value;
	}
	
	@GET
	public TriggerOverviewElement[] get(@Principal(UserId.class)UserId userId,@Role("ADMIN") boolean isAdmin){
		if (isAdmin){
			return overviewComponent.getAllElements();
		}else{
			return overviewComponent.getElementsByUserId(userId.value);
		}
	}

}
