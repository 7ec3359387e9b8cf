/*
 * Declares one VM creation call that takes two InternalId values, a template, VM settings and
 * resource requirements, and returns a CreateVMResponse.
 */
package com.torrerio.icloud.api;

import com.torrerio.icloud.commontypes.CreateVMResponse;
import com.torrerio.icloud.commontypes.InternalId;
import com.torrerio.icloud.commontypes.ResourceRequired;
import com.torrerio.icloud.commontypes.TemplateInfo;
import com.torrerio.icloud.commontypes.VMSetting;

public interface VmCreator {

	CreateVMResponse createVM(InternalId vmId, InternalId taskId, TemplateInfo template, VMSetting vmSetting,
			ResourceRequired resourceRequired);
}
