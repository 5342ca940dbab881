#!/usr/bin/env python3
# Local stand-in for WeChat OAuth (sns/oauth2/access_token), for runs and tests on this machine; not the real service.
# Codes map to union ids in wechat_codes.json (beside this file) and in $STUBS_RUN_DIR/wechat_codes.json
# (codes a run issues, as WeChat does when a user authorizes), read at each request; each code works once.
import hashlib, json, os, secrets, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

PORT = int(os.environ.get("WECHAT_PORT", "18083"))
APP_ID = os.environ.get("WECHAT_APP_ID", "wx-local-app-id")
APP_SECRET = os.environ.get("WECHAT_APP_SECRET", "local-wechat-secret")
CODES_FILE = os.environ.get("WECHAT_CODES_FILE") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "wechat_codes.json")
RUN_DIR = os.environ.get("STUBS_RUN_DIR") or os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "run"))
ISSUED_CODES_FILE = os.path.join(RUN_DIR, "wechat_codes.json")

lock = threading.Lock()
used_codes = set()


def answer(p):
    if p.get("appid") != APP_ID:
        return {"errcode": 40013, "errmsg": "invalid appid"}
    if p.get("secret") != APP_SECRET:
        return {"errcode": 40125, "errmsg": "invalid appsecret"}
    if p.get("grant_type") != "authorization_code":
        return {"errcode": 40002, "errmsg": "invalid grant_type"}
    code = p.get("code", "")
    with open(CODES_FILE, encoding="utf-8") as f:
        codes = json.load(f)
    if os.path.exists(ISSUED_CODES_FILE):
        with open(ISSUED_CODES_FILE, encoding="utf-8") as f:
            codes.update(json.load(f))
    with lock:
        if code in used_codes:
            return {"errcode": 40163, "errmsg": "code been used"}
        if code not in codes:
            return {"errcode": 40029, "errmsg": "invalid code"}
        used_codes.add(code)
    union_id = codes[code]
    openid = "o" + hashlib.sha1((APP_ID + ":" + union_id).encode()).hexdigest()[:27]
    return {"access_token": secrets.token_hex(32), "expires_in": 7200, "refresh_token": secrets.token_hex(32),
            "openid": openid, "scope": "snsapi_userinfo", "union_id": union_id}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/sns/oauth2/access_token":
            body = answer({k: v[0] for k, v in parse_qs(url.query).items()})
        else:
            body = {"errcode": 404, "errmsg": "not found"}
        data = json.dumps(body).encode()
        self.send_response(200 if url.path == "/sns/oauth2/access_token" else 404)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
