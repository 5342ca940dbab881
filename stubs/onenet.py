#!/usr/bin/env python3
# Local stand-in for the OneNET NB-IoT platform API, for runs and tests on this machine; not the real service.
# Calls: POST /devices, POST /nbiot (write), GET /nbiot (read), POST /nbiot/execute. Header api-key required.
import json, os, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

PORT = int(os.environ.get("ONENET_PORT", "18081"))
API_KEY = os.environ.get("ONENET_API_KEY", "local-onenet-api-key")
RUN_DIR = os.environ.get("STUBS_RUN_DIR") or os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "run"))
COMMANDS = os.path.join(RUN_DIR, "onenet_commands.jsonl")

lock = threading.Lock()
devices = {}   # imei -> {"device_id", "title", "imsi", "protocol", "chip"}
values = {}    # (imei, obj_id, obj_inst_id, res_id) -> val
next_id = [int(time.time() * 1000)]  # ids stay unique across restarts, as the program keeps its devices


def log_command(entry):
    entry["time"] = int(time.time() * 1000)
    os.makedirs(RUN_DIR, exist_ok=True)
    with open(COMMANDS, "a") as f:
        f.write(json.dumps(entry) + "\n")


def err(no, msg):
    return {"errno": no, "error": msg}


class Handler(BaseHTTPRequestHandler):
    def reply(self, body):
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def params(self):
        q = parse_qs(urlsplit(self.path).query)
        return {k: v[0] for k, v in q.items()}

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        return json.loads(raw) if raw.strip() else {}

    def handle_any(self, method):
        path = urlsplit(self.path).path.rstrip("/")
        if self.headers.get("api-key") != API_KEY:
            return self.reply(err(3, "auth failed"))
        try:
            body = self.body() if method == "POST" else {}
        except ValueError:
            return self.reply(err(5, "invalid json"))
        p = self.params()
        try:
            with lock:
                if method == "POST" and path == "/devices":
                    return self.reply(self.create_device(body))
                if path == "/nbiot" and method == "POST":
                    return self.reply(self.write(p, body))
                if path == "/nbiot" and method == "GET":
                    return self.reply(self.read(p))
                if path == "/nbiot/execute" and method == "POST":
                    return self.reply(self.execute(p, body))
        except (KeyError, ValueError, TypeError) as e:
            return self.reply(err(2, "invalid parameter: %s" % e))
        self.reply(err(1, "not found"))

    def create_device(self, body):
        auth = body.get("auth_info")
        if not body.get("title") or not isinstance(auth, dict) or len(auth) != 1:
            return err(2, "invalid parameter: title and auth_info {imei: imsi} required")
        imei, imsi = next(iter(auth.items()))
        if imei in devices:
            return err(6, "imei exists")
        device_id = str(next_id[0])
        next_id[0] += 1
        devices[imei] = {"device_id": device_id, "title": body["title"], "imsi": imsi,
                         "protocol": body.get("protocol"), "chip": body.get("chip")}
        return {"errno": 0, "error": "succ", "data": {"device_id": device_id}}

    def target(self, p):
        """(imei, obj_id, obj_inst_id), or None when no device has that imei; KeyError if a parameter is missing."""
        imei, obj, inst = p["imei"], int(p["obj_id"]), int(p["obj_inst_id"])
        return (imei, obj, inst) if imei in devices else None

    def write(self, p, body):
        t = self.target(p)
        if t is None:
            return err(10, "device not found")
        imei, obj, inst = t
        items = body["data"]
        if not isinstance(items, list) or not items:
            return err(2, "invalid parameter: data")
        for item in items:
            values[(imei, obj, inst, int(item["res_id"]))] = item["val"]
        log_command({"type": "write", "imei": imei, "obj_id": obj, "obj_inst_id": inst, "data": items})
        return {"errno": 0, "error": "succ"}

    def read(self, p):
        t = self.target(p)
        if t is None:
            return err(12, "resource not found")
        imei, obj, inst = t
        res = int(p["res_id"])
        key = (imei, obj, inst, res)
        if key not in values:
            return err(12, "resource not found")
        return {"errno": 0, "error": "succ",
                "data": [{"obj_id": obj, "obj_inst_id": inst, "res": [{"res_id": res, "val": values[key]}]}]}

    def execute(self, p, body):
        t = self.target(p)
        if t is None:
            return err(10, "device not found")
        imei, obj, inst = t
        log_command({"type": "execute", "imei": imei, "obj_id": obj, "obj_inst_id": inst,
                     "res_id": int(p["res_id"]), "args": body.get("args")})
        return {"errno": 0, "error": "succ"}

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
