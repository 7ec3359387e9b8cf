/*
 * AppSetCreateRequest extended with a list of MultiNodeRequestParam; multiParams stays null until
 * setMultiParams is called.
 */
package com.torrerio.imanager.commontypes;

import java.util.List;

public class MultiNodeAppSetCreateRequest extends AppSetCreateRequest {

	private List<MultiNodeRequestParam> multiParams;
	
	public MultiNodeAppSetCreateRequest() {}

	public List<MultiNodeRequestParam> getMultiParams() {
		return multiParams;
	}

	public void setMultiParams(List<MultiNodeRequestParam> multiParams) {
		this.multiParams = multiParams;
	}
	
}
