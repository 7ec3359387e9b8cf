/*
 * A request whose parameters are a copied string array.
 */
package com.torrerio.imanager.commontypes;

import org.apache.commons.lang3.ArrayUtils;

public class ZabbixArrayRequest extends ZabbixRequest<String[]> {
    @Override
    public ZabbixRequest<String[]> paramEntry(String key, Object value) {
        // The key is ignored. A non-null value must be a String[]; it is cloned and replaces
        // params. A null value leaves params unchanged.
        if(value !=null){
            params = ArrayUtils.clone((String[])value);
        }
        return this;
    }
}
