/*
 * Web-flow step that decides whether the user behind the current ticket-granting ticket may reach
 * the requested service. It reads the service and the ticket id from the flow's request context.
 * It resolves the ticket to its Authentication through the ticket registry support. It then passes
 * the principal id and the service's string form to the injected ServiceAuthorizer, and the flow
 * follows a success or error event according to the answer.
 */
package com.torrerio.imanager.casserver.web.flow;

import com.torrerio.imanager.casserver.bridging.api.ServiceAuthorizer;
import com.torrerio.imanager.casserver.bridging.api.ServiceAuthorizerAware;

import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.AuthenticationException;
import org.jasig.cas.authentication.principal.WebApplicationService;
import org.jasig.cas.ticket.InvalidTicketException;
import org.jasig.cas.ticket.registry.TicketRegistrySupport;
import org.jasig.cas.web.support.WebUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * 继承{@link AbstractAction}
 * <ul>
 *     <li>执行{@link #doExecute(RequestContext)},检查TGT对应的用户是否拥有访问目标应用的权限。</li>
 * </ul>
 */
public class CheckServicePermissionAction extends AbstractAction implements ServiceAuthorizerAware {

    /**
     * Set only through setServiceAuthorizer, so it must be supplied before the flow first runs
     * this action.
     */
    private ServiceAuthorizer serviceAuthorizer;

    @Autowired
    @Qualifier("defaultAuthenticationSupport")
    private TicketRegistrySupport ticketRegistrySupport;

    @Override
    protected Event doExecute(RequestContext context) throws Exception {
        WebApplicationService service = WebUtils.getService(context);
        String ticketGrantingTicketId = WebUtils.getTicketGrantingTicketId(context);
        final Authentication authentication = this.ticketRegistrySupport.getAuthenticationFrom(ticketGrantingTicketId);
        // A null Authentication means the ticket could not be resolved, so it is raised as
        // InvalidTicketException and never reaches the authorizer.
        if (authentication == null) {
            throw new InvalidTicketException(new AuthenticationException(), ticketGrantingTicketId);
        }
        // AbstractAction's success() and error() return events with ids "success" and "error",
        // which the flow definition maps to its next states.
        return this.serviceAuthorizer.isPermit(authentication.getPrincipal().getId(), service.toString()) ? success() : error();
    }

    @Override
    public void setServiceAuthorizer(ServiceAuthorizer robotServiceAuthorizer) {
        this.serviceAuthorizer = robotServiceAuthorizer;
    }
}
