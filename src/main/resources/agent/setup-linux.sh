#!/bin/sh
# Sets up the monitoring of iManager service %3$s on this machine: fetches the agent settings from iManager into
# $AGENT_HOME/imanager.properties (ZABBIX_SERVER for the Zabbix agent, JMX_REGISTRY_PORT and JMX_SERVER_PORT for the
# Tomcat of the service) and reports the iServer version, JAVA_HOME and the OS back to iManager.
# Usage: ISERVER_VERSION=<version of the iServer or iPortal> [JAVA_HOME=<dir>] [AGENT_HOME=<dir>] sh <this file>
set -e
IMANAGER='%1$s'
AGENT_HOME=${AGENT_HOME:-/opt/imanager-agent}
: "${ISERVER_VERSION:?set ISERVER_VERSION to the version of the iServer or iPortal, e.g. 9.1.0}"
if [ -z "$JAVA_HOME" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
fi
mkdir -p "$AGENT_HOME"
curl -fsS -o "$AGENT_HOME/imanager.properties" '%2$s'
printf 'iServer Version: %%s\nJAVA_HOME: %%s\nOS Info: %%s\n' "$ISERVER_VERSION" "$JAVA_HOME" "$(uname -sr)" |
  curl -fsS -X POST -H 'Content-Type: text/plain' --data-binary @- "$IMANAGER/web/api/service/%3$s/agentinstalled" >/dev/null
echo "monitoring of service %3$s is set up, settings in $AGENT_HOME/imanager.properties"
