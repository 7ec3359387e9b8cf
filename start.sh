#!/usr/bin/env bash
# Starts iManager on http://localhost:8390/imanager with MariaDB and the stand-ins it needs.
set -euo pipefail
cd "$(dirname "$0")"
bin/services
exec mvn -B -DskipTests jetty:run
