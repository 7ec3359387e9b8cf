<#-- An nginx virtual server (NginxAgentImpl): its upstreams and the locations that pass requests to them. -->
<#list config.upstreamServers![] as upstream>
upstream ${upstream.name} {
<#if upstream.tactics?has_content>
    ${upstream.tactics}
</#if>
<#list upstream.servers![] as server>
    server ${server.host}<#if server.weight?has_content> weight=${server.weight}</#if>;
</#list>
}

</#list>
server {
    listen ${config.port};
    server_name<#list config.serverNames![] as name> ${name}</#list>;
<#list config.locationConfigs![] as location>

    location ${location.matcher.literal} {
        proxy_pass ${location.proxy.protocol!"http"}://${location.proxy.host};
        proxy_set_header Host ${r"$http_host"};
        proxy_set_header X-Real-IP ${r"$remote_addr"};
        proxy_set_header X-Forwarded-For ${r"$proxy_add_x_forwarded_for"};
    }
</#list>
}
