#!/usr/bin/env python3
# Local stand-in for the Youdan shop API (token and shop-user lookup), for runs and tests on this machine; not the real service.
# Calls: GET /token, GET /user/info. Shop users are read from youdan_users.json (beside this file) at each request.
import json, os, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

PORT = int(os.environ.get("YOUDAN_PORT", "18082"))
SHOP_ID = os.environ.get("YOUDAN_SHOP_ID", "10001")
APP_KEY = os.environ.get("YOUDAN_APP_KEY", "local-youdan-app-key")
SECRET = os.environ.get("YOUDAN_SECRET", "local-youdan-secret")
USERS_FILE = os.environ.get("YOUDAN_USERS_FILE") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "youdan_users.json")
TOKEN_TTL = int(os.environ.get("YOUDAN_TOKEN_TTL", "7200"))

lock = threading.Lock()
tokens = {}  # access_token -> expiry (epoch seconds)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        p = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/token":
            if (p.get("shop_id"), p.get("app_key"), p.get("secret")) != (SHOP_ID, APP_KEY, SECRET):
                return self.reply(401, {"errcode": 40001, "errmsg": "invalid credential"})
            token = secrets.token_hex(16)
            with lock:
                tokens[token] = time.time() + TOKEN_TTL
            return self.reply(200, {"access_token": token, "expires_in": TOKEN_TTL})
        if url.path == "/user/info":
            with lock:
                expiry = tokens.get(p.get("access_token", ""))
            if expiry is None or expiry < time.time():
                return self.reply(401, {"errcode": 42001, "errmsg": "access_token invalid or expired"})
            with open(USERS_FILE, encoding="utf-8") as f:
                users = json.load(f)
            for user in users:
                if p.get("unionid") and user.get("unionid") == p.get("unionid"):
                    return self.reply(200, user)
            return self.reply(404, {"errcode": 46004, "errmsg": "user not found"})
        self.reply(404, {"errcode": 404, "errmsg": "not found"})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
