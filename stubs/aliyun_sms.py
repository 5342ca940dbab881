#!/usr/bin/env python3
# Local stand-in for the Aliyun SMS API (RPC action SendSms, version 2017-05-25), for runs and tests on this machine; not the real service.
# Accepts GET or POST with the parameters in the query string and/or a form body, as aliyun-java-sdk-core sends them;
# checks AccessKeyId and the v1 HMAC-SHA1 Signature; each sent message is appended to $STUBS_RUN_DIR/sms_outbox.jsonl.
import base64, hashlib, hmac, json, os, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl, quote

PORT = int(os.environ.get("ALIYUN_SMS_PORT", "18084"))
KEY_ID = os.environ.get("ALIYUN_ACCESS_KEY_ID", "local-access-key-id")
KEY_SECRET = os.environ.get("ALIYUN_ACCESS_KEY_SECRET", "local-access-key-secret")
RUN_DIR = os.environ.get("STUBS_RUN_DIR") or os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "run"))
OUTBOX = os.path.join(RUN_DIR, "sms_outbox.jsonl")


def pct(s):
    return quote(s, safe="~")


def signature(method, params):
    canonical = "&".join(pct(k) + "=" + pct(v) for k, v in sorted(params.items()) if k != "Signature")
    to_sign = method + "&" + pct("/") + "&" + pct(canonical)
    mac = hmac.new((KEY_SECRET + "&").encode(), to_sign.encode(), hashlib.sha1)
    return base64.b64encode(mac.digest()).decode()


def send_sms(method, p):
    rid = str(uuid.uuid4()).upper()
    if p.get("AccessKeyId") != KEY_ID:
        return 404, {"Code": "InvalidAccessKeyId.NotFound", "Message": "Specified access key is not found.", "RequestId": rid}
    if p.get("SignatureMethod") != "HMAC-SHA1" or not hmac.compare_digest(p.get("Signature", ""), signature(method, p)):
        return 400, {"Code": "SignatureDoesNotMatch", "RequestId": rid,
                     "Message": "Specified signature is not matched with our calculation."}
    if p.get("Action") != "SendSms" or p.get("Version") != "2017-05-25":
        return 400, {"Code": "InvalidAction.NotFound", "Message": "Specified api is not found.", "RequestId": rid}
    for name in ("PhoneNumbers", "SignName", "TemplateCode"):
        if not p.get(name):
            return 400, {"Code": "MissingParameter", "Message": "%s is mandatory for this action." % name, "RequestId": rid}
    entry = {"phone": p["PhoneNumbers"], "signName": p["SignName"], "templateCode": p["TemplateCode"],
             "templateParam": p.get("TemplateParam"), "time": int(time.time() * 1000)}
    os.makedirs(RUN_DIR, exist_ok=True)
    with open(OUTBOX, "a", encoding="utf-8") as f:
        f.write(json.dumps(entry, ensure_ascii=False) + "\n")
    biz_id = "%d^%d" % (int(time.time() * 1000), uuid.uuid4().int % 10**10)
    return 200, {"Code": "OK", "Message": "OK", "BizId": biz_id, "RequestId": rid}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urlsplit(self.path)
        params = dict(parse_qsl(url.query, keep_blank_values=True))
        n = int(self.headers.get("Content-Length") or 0)
        if n and "x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            params.update(parse_qsl(self.rfile.read(n).decode("utf-8"), keep_blank_values=True))
        elif n:
            self.rfile.read(n)
        status, body = send_sms(self.command, params)
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = handle_any
    do_POST = handle_any


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
