#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here: a small in-memory server for the
endpoints the app calls (register, login, profile, rules list/save/delete). Every request is a form
post signed as SignUtil signs it; answers are ApiResp JSON ({"code", "msg", "data"}, code 0 = ok).
Usage: python3 stubs/backend.py PORT   (the app finds it through -Dxxtx.api=http://localhost:PORT/)
"""
import hashlib
import json
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl

APP_KEY = "xxtx_app_sign_v1"  # SignUtil's key
users = {}     # phone -> {"id", "password", "created"}
tokens = {}    # token -> phone
rules = {}     # rule id -> (phone, rule dict in RuleDto's camelCase)
next_id = {"user": 0, "rule": 0}


class Fail(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


def check_sign(p):
    base = "&".join(f"{k}={p[k]}" for k in sorted(p) if k != "sign")
    if hashlib.md5(f"{base}&key={APP_KEY}".encode()).hexdigest() != p.get("sign"):
        raise Fail(2, "签名错误")


def user_of(p):
    phone = tokens.get(p.get("token", ""))
    if phone is None:
        raise Fail(401, "登录已失效，请重新登录")
    return phone


def profile(phone):
    u = users[phone]
    return {"user_id": u["id"], "phone": phone, "level_id": 1, "level_name": "试用", "is_trial": 1,
            "expired": 0, "expire_at": u["created"] + 7 * 86400}


def rules_of(phone):
    return [r for rid, (owner, r) in sorted(rules.items()) if owner == phone]


def register(p):
    phone = p.get("phone", "")
    if phone in users:
        raise Fail(1, "该手机号已注册")
    if not phone or len(p.get("password", "")) < 6:
        raise Fail(1, "手机号或密码不正确")
    next_id["user"] += 1
    users[phone] = {"id": next_id["user"], "password": p["password"], "created": int(time.time())}
    return {"id": next_id["user"]}


def login(p):
    u = users.get(p.get("phone", ""))
    if u is None or u["password"] != p.get("password"):
        raise Fail(1, "手机号或密码错误")
    token = secrets.token_hex(16)
    tokens[token] = p["phone"]
    return {"token": token, "profile": profile(p["phone"]), "rules": rules_of(p["phone"])}


def save_rule(p):
    phone = user_of(p)
    rid = int(p.get("id", "0") or 0)
    if rid != 0 and rules.get(rid, ("",))[0] != phone:
        raise Fail(1, "规则不存在")
    if rid == 0:
        next_id["rule"] += 1
        rid = next_id["rule"]
    rules[rid] = (phone, {
        "id": rid, "name": p.get("name", "默认"),
        "keywords": json.loads(p.get("keywords", "[]")), "persons": json.loads(p.get("persons", "[]")),
        "muteList": json.loads(p.get("mute_list", "[]")),
        "startHour": int(p.get("start_hour", 0)), "endHour": int(p.get("end_hour", 24)),
        "notifyMode": int(p.get("notify_mode", 15)), "suppressRepeat": p.get("suppress_repeat", "1") == "1",
        "ringtoneUri": p.get("ringtone_uri", ""), "enabled": p.get("enabled", "1") == "1"})
    return {"id": rid}


def delete_rule(p):
    phone, rid = user_of(p), int(p.get("id", "0") or 0)
    if rules.get(rid, ("",))[0] != phone:
        raise Fail(1, "规则不存在")
    del rules[rid]
    return {"id": rid}


ROUTES = {
    "/api/register": register,
    "/api/login": login,
    "/api/profile": lambda p: {"profile": profile(user_of(p))},
    "/api/rules": lambda p: {"rules": rules_of(user_of(p))},
    "/api/rule/save": save_rule,
    "/api/rule/delete": delete_rule,
}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path.split("?")[0])
        if route is None:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        params = dict(parse_qsl(body, keep_blank_values=True))
        try:
            check_sign(params)
            resp = {"code": 0, "msg": "ok", "data": route(params)}
        except Fail as f:
            resp = {"code": f.code, "msg": f.msg, "data": None}
        out = json.dumps(resp, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler)
    print(f"stub backend on port {sys.argv[1]}", flush=True)
    server.serve_forever()
