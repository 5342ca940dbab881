#!/usr/bin/env bash
# Starts the program with all it needs: MariaDB, Redis, RocketMQ and the stand-ins of stubs/,
# then the program itself in the foreground (HTTP 8080, WebSocket 8090). Extra arguments are
# passed to it as settings, e.g. --server.port=9080.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
bash stubs/start.sh
mvn -q -B -DskipTests package
mkdir -p run/app
exec java -jar target/smart-glass-1.0.0.jar \
    --onenet.host=http://127.0.0.1:18081 \
    --youdan.host=http://127.0.0.1:18082 \
    --wechat.host=http://127.0.0.1:18083 \
    --sms.endpoint=http://127.0.0.1:18084 \
    "$@"
