#!/usr/bin/env bash
# Installs what is missing and starts, in the background, the services the program and its tests
# need: MariaDB (3306), Redis (6379), RocketMQ 4.9.7 name server (9876) and broker (10911).
# Safe to run again: a service that already answers is left alone. Run as root (Debian).
set -euo pipefail
cd "$(dirname "$0")/.."
REPO=$PWD
CACHE=${HOME:-/root}/.cache/smartglass   # everything the services write, outside the repo
RMQ=$CACHE/rocketmq                       # ROCKETMQ_HOME: jars, conf, store and logs
REDIS_DIR=$CACHE/redis
RMQ_VERSION=4.9.7
NAMESRV=127.0.0.1:9876

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# wait_for DESCRIPTION LOG COMMAND...: retries COMMAND for up to 60 s.
wait_for() {
    local what=$1 log=$2 end=$((SECONDS + 60))
    shift 2
    until "$@"; do
        if ((SECONDS >= end)); then
            echo "ERROR: $what did not answer within 60 s (see $log)" >&2
            exit 1
        fi
        sleep 1
    done
}

# --- packages ---------------------------------------------------------------------------------
missing=()
for pkg in mariadb-server redis-server; do
    dpkg-query -W -f='${Status}' "$pkg" 2>/dev/null | grep -q 'install ok installed' || missing+=("$pkg")
done
if ((${#missing[@]})); then
    echo "installing: ${missing[*]}"
    mkdir -p "$CACHE"
    { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"; } \
        </dev/null >"$CACHE/apt.log" 2>&1 || { tail -20 "$CACHE/apt.log" >&2; echo "ERROR: apt-get failed" >&2; exit 1; }
fi

# --- MariaDB ----------------------------------------------------------------------------------
mariadb_up() { mysqladmin ping --silent >/dev/null 2>&1; }
if mariadb_up; then
    state="already running"
else
    mkdir -p "$CACHE"
    service mariadb start </dev/null >"$CACHE/mariadb-start.log" 2>&1 \
        || { cat "$CACHE/mariadb-start.log" >&2; echo "ERROR: could not start MariaDB" >&2; exit 1; }
    wait_for "MariaDB" "$CACHE/mariadb-start.log" mariadb_up
    state="started"
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS smart_glass CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'smartglass'@'localhost' IDENTIFIED BY 'smartglass';
CREATE USER IF NOT EXISTS 'smartglass'@'127.0.0.1' IDENTIFIED BY 'smartglass';
GRANT ALL PRIVILEGES ON smart_glass.* TO 'smartglass'@'localhost', 'smartglass'@'127.0.0.1';
SQL
mysql -uroot smart_glass < "$REPO/src/main/resources/db/schema.sql"
month=$(date +%Y%m)
mysql -uroot -e "CREATE TABLE IF NOT EXISTS smart_glass.device_usage_record_$month LIKE smart_glass.device_usage_record"
echo "mariadb: $state on 127.0.0.1:3306, database smart_glass ready (device_usage_record_$month)"

# --- Redis ------------------------------------------------------------------------------------
if [ "$(redis-cli ping 2>/dev/null)" = PONG ]; then
    echo "redis: already running on 127.0.0.1:6379"
else
    mkdir -p "$REDIS_DIR"
    redis-server --daemonize yes --port 6379 --bind 127.0.0.1 \
        --dir "$REDIS_DIR" --logfile "$REDIS_DIR/redis.log" >/dev/null
    redis_up() { [ "$(redis-cli ping 2>/dev/null)" = PONG ]; }
    wait_for "Redis" "$REDIS_DIR/redis.log" redis_up
    echo "redis: started on 127.0.0.1:6379"
fi

# --- RocketMQ ---------------------------------------------------------------------------------
# The jars come from Maven Central with their dependencies, through a throwaway pom.
if ! [ -f "$RMQ/lib/rocketmq-namesrv-$RMQ_VERSION.jar" ] \
    || ! [ -f "$RMQ/lib/rocketmq-broker-$RMQ_VERSION.jar" ] \
    || ! [ -f "$RMQ/lib/rocketmq-tools-$RMQ_VERSION.jar" ]; then
    echo "rocketmq: fetching $RMQ_VERSION from Maven Central"
    mkdir -p "$RMQ"
    deps=""
    for a in namesrv broker tools; do
        deps+="<dependency><groupId>org.apache.rocketmq</groupId><artifactId>rocketmq-$a</artifactId><version>$RMQ_VERSION</version></dependency>"
    done
    cat > "$RMQ/pom.xml" <<EOF
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>local.smartglass</groupId><artifactId>rocketmq-runtime</artifactId><version>1</version>
  <packaging>pom</packaging>
  <dependencies>$deps</dependencies>
</project>
EOF
    rm -rf "$RMQ/lib.tmp" "$RMQ/lib"
    mvn -q -B -f "$RMQ/pom.xml" dependency:copy-dependencies -DoutputDirectory="$RMQ/lib.tmp" \
        >"$RMQ/maven.log" 2>&1 || { cat "$RMQ/maven.log" >&2; echo "ERROR: could not fetch RocketMQ" >&2; exit 1; }
    mv "$RMQ/lib.tmp" "$RMQ/lib"
fi
mkdir -p "$RMQ/conf" "$RMQ/logs"
cp "$REPO"/scripts/rocketmq/logback_*.xml "$RMQ/conf/"
# The last storePathRootDir wins, so the store follows this machine's $HOME.
{ cat "$REPO/scripts/rocketmq/broker.conf"; echo; echo "storePathRootDir=$RMQ/store"; } > "$RMQ/conf/broker.conf"
export ROCKETMQ_HOME=$RMQ
cd "$RMQ"
CP="$RMQ/lib/*"
# Java 17: the store unmaps its files with DirectByteBuffer.attachment()/cleaner() and
# jdk.internal.ref.Cleaner.clean() by reflection (on shutdown, on recovery after a crash, when old
# files are deleted); without these the broker fails to shut down cleanly and then fails to start.
BROKER_OPTS=(--add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED)
mqadmin() {
    java -Xmx256m -Drocketmq.client.logRoot="$RMQ/logs" -cp "$CP" \
        org.apache.rocketmq.tools.command.MQAdminStartup "$@" -n "$NAMESRV" 2>&1 || true
}

if port_open 9876; then
    echo "rocketmq namesrv: already running on $NAMESRV"
else
    nohup setsid java -Xms256m -Xmx256m -cp "$CP" org.apache.rocketmq.namesrv.NamesrvStartup \
        </dev/null >"$RMQ/logs/namesrv.out" 2>&1 &
    wait_for "RocketMQ name server" "$RMQ/logs/namesrv.out" port_open 9876
    echo "rocketmq namesrv: started on $NAMESRV"
fi

if port_open 10911; then
    state="already running"
else
    nohup setsid java -Xms512m -Xmx512m "${BROKER_OPTS[@]}" -cp "$CP" \
        org.apache.rocketmq.broker.BrokerStartup -c "$RMQ/conf/broker.conf" \
        </dev/null >"$RMQ/logs/broker.out" 2>&1 &
    wait_for "RocketMQ broker" "$RMQ/logs/broker.out and $RMQ/logs/broker.log" port_open 10911
    state="started"
fi
broker_listed() { mqadmin clusterList | grep -q 'broker-a'; }
wait_for "RocketMQ broker registration" "$RMQ/logs/broker.log" broker_listed
echo "rocketmq broker: $state on 127.0.0.1:10911, broker-a registered"

topic_listed() { mqadmin topicList | grep -qx 'smart_glass_topic'; }
if ! topic_listed; then
    mqadmin updateTopic -c DefaultCluster -t smart_glass_topic >/dev/null
    topic_listed || { echo "ERROR: could not create topic smart_glass_topic (see $RMQ/logs)" >&2; exit 1; }
fi
echo "rocketmq topic: smart_glass_topic ready"
