#!/usr/bin/env bash
# Starts iManager on http://localhost:8390/imanager with MariaDB and the stand-ins it needs.
set -euo pipefail
cd "$(dirname "$0")"
bin/services
export NGINX_CONF_PATH="${NGINX_CONF_PATH:-$PWD/target/nginx-conf}"
mkdir -p "$NGINX_CONF_PATH"
exec mvn -B -DskipTests jetty:run
