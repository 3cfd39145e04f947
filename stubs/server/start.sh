#!/usr/bin/env bash
# Starts the replacement attendance server (stubs/server, see README): adds the host names of
# stubs/server/hosts to /etc/hosts when they are missing, then runs it. Arguments go to the server
# (an admin-ajax port besides 443).
set -euo pipefail
cd "$(dirname "$0")/../.."
line=$(grep -v '^#' stubs/server/hosts | grep .)
grep -qxF "$line" /etc/hosts || echo "$line" >> /etc/hosts
exec mvn -q test-compile exec:java -Dexec.args="$*"
