#!/usr/bin/env bash
# Starts the local stand-ins for the outside hosts (OneNET, Youdan shop, WeChat OAuth, Aliyun SMS)
# in the background on 127.0.0.1, for runs and tests on this machine. Logs, pid files and the
# files the stand-ins write go to $STUBS_RUN_DIR (default <repo>/run). A port that already answers is skipped.
set -u
STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export STUBS_RUN_DIR="${STUBS_RUN_DIR:-$(dirname "$STUBS_DIR")/run}"
mkdir -p "$STUBS_RUN_DIR"

port_answers() {
  python3 - "$1" <<'PY'
import socket, sys
s = socket.socket(); s.settimeout(0.5)
sys.exit(0 if s.connect_ex(("127.0.0.1", int(sys.argv[1]))) == 0 else 1)
PY
}

status=0
for entry in onenet:18081 youdan:18082 wechat:18083 aliyun_sms:18084; do
  name="${entry%%:*}"; port="${entry##*:}"
  if port_answers "$port"; then
    echo "$name: port $port already answers, skipped"
    continue
  fi
  nohup python3 "$STUBS_DIR/$name.py" >>"$STUBS_RUN_DIR/$name.log" 2>&1 </dev/null &
  echo $! >"$STUBS_RUN_DIR/$name.pid"
  for _ in $(seq 1 50); do   # up to about 10 s
    port_answers "$port" && break
    sleep 0.2
  done
  if port_answers "$port"; then
    echo "$name: started on 127.0.0.1:$port (pid $(cat "$STUBS_RUN_DIR/$name.pid"), log $STUBS_RUN_DIR/$name.log)"
  else
    echo "$name: did not answer on port $port; see $STUBS_RUN_DIR/$name.log" >&2
    status=1
  fi
done
exit $status
