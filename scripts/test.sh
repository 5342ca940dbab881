#!/usr/bin/env bash
# Builds and runs the tests, starting what they need: MariaDB, Redis, RocketMQ and the stand-ins of stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
bash stubs/start.sh
mvn -B test
