# Sets up the monitoring of iManager service %3$s on this machine: fetches the agent settings from iManager into
# $env:AGENT_HOME\imanager.properties (ZABBIX_SERVER for the Zabbix agent, JMX_REGISTRY_PORT and JMX_SERVER_PORT for
# the Tomcat of the service) and reports the iServer version, JAVA_HOME and the OS back to iManager.
# Usage: $env:ISERVER_VERSION = '<version of the iServer or iPortal>'; powershell -ExecutionPolicy Bypass -File <this file>
$ErrorActionPreference = 'Stop'
$imanager = '%1$s'
$agentHome = if ($env:AGENT_HOME) { $env:AGENT_HOME } else { 'C:\imanager-agent' }
if (-not $env:ISERVER_VERSION) { throw 'set ISERVER_VERSION to the version of the iServer or iPortal, e.g. 9.1.0' }
$javaHome = if ($env:JAVA_HOME) { $env:JAVA_HOME } else { Split-Path (Split-Path (Get-Command java).Source) }
New-Item -ItemType Directory -Force -Path $agentHome | Out-Null
Invoke-WebRequest -UseBasicParsing -Uri '%2$s' -OutFile (Join-Path $agentHome 'imanager.properties')
$os = (Get-CimInstance Win32_OperatingSystem).Caption
$report = "iServer Version: $($env:ISERVER_VERSION)`nJAVA_HOME: $javaHome`nOS Info: $os`n"
Invoke-RestMethod -Method Post -ContentType 'text/plain' -Body $report -Uri "$imanager/web/api/service/%3$s/agentinstalled" | Out-Null
Write-Output "monitoring of service %3$s is set up, settings in $agentHome\imanager.properties"
