/*
 * Collects the messages of an exception and each of its causes, one per line ending in CR LF, and
 * returns null when none qualify. A throwable contributes only if its topmost stack frame, after
 * skipping frames of the listed classes, belongs to a com.torrerio class, and only if its message
 * is not blank.
 */
package com.torrerio.imanager.web;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class ErrorMessageExtractor{

	
	private static final Set<String> ignoredPackages = Collections.unmodifiableSet(
				Sets.newHashSet("com.google.common.base.Preconditions"));
	
	public static String extractMessage(Throwable e){
		StringBuilder message = new StringBuilder();	
		// The identity set stops the walk if a cause chain loops back on itself.
		Set<Throwable> exceptions = Sets.newIdentityHashSet();
		for(Throwable t = e; t != null; t = t.getCause()){
			if(!exceptions.add(t)){
				break;
			}
			for(StackTraceElement element:t.getStackTrace()){
				String pkg = element.getClassName();
				if(StringUtils.startsWith(pkg, "com.torrerio") ){
					String infoMessage = t.getLocalizedMessage();
					if(StringUtils.isNotBlank(infoMessage))
					{
						message.append(infoMessage).append("\r").append("\n");
					}
					break;
				}
				if(!ignoredPackages.contains(pkg)){
					break;
				}
			}
		}
		return message.length() == 0? null :message.toString();
	}
}
