#!/usr/bin/env python3
"""Stand-in for HTTP-JSON plugs and controllers (devices this machine lacks), on 127.0.0.1, one
path per kind. Every kind switches the same relays, numbered from 1 here; the stand-in keeps their
state and prints every switch.

  Tasmota      GET /cm?cmnd=State|Status|Power<n> On/Off/Toggle|Timer<n> {json}|Timers [0|1]|Time
  Sonoff DIY   POST /zeroconf/info, /zeroconf/switches, /zeroconf/switch
  Shelly       GET /shelly (gen from --shelly-gen), Gen1 /status, /relay/<i>?turn=;
               Gen2 /rpc/Shelly.GetStatus, /rpc/Switch.Set?id=&on=   (outlet i = relay i+1)
  ESPHome      GET /events (server-sent entities), GET /switch/relay<n>, POST .../turn_on|turn_off
  Hue          /api/<key>/lights, /lights/<n>, PUT /lights/<n>/state; the user name is --key
  Wemo         POST /upnp/control/basicevent1 (Get/SetBinaryState, GetFriendlyName) on relay 1
  Meross       POST /config, signed md5(messageId + --key + timestamp); ToggleX channel n
  Apex         POST /rest/login (--password), GET /rest/status, PUT /rest/status/outputs/<did>
  reef-pi      POST /auth/signin (--password), GET /api/equipment, POST /api/equipment/<n>/control
  Tankside Pi  GET /info, POST /claim, Bearer --key (or the claimed token): /relays, /relays/<n>, PUT /config
  tank server  POST /api/login|/api/claim (--password, unclaimed without one), GET /api/state,
               POST /api/toggle, /api/schedules (GET, PUT, POST, DELETE /api/schedules/<id>)
  web links    GET /link/<n>/on, /link/<n>/off, /link/<n>/status

Usage: httpdevice.py PORT [RELAYS] [--key=K] [--password=P] [--shelly-gen=1|2] [--also=PORT,...]
--also listens on more ports with the same relays (a Wemo is looked for on its own ports).
"""
import hashlib, json, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

flags = dict(a[2:].split("=", 1) for a in sys.argv[1:] if a.startswith("--") and "=" in a)
args = [a for a in sys.argv[1:] if not a.startswith("--")]
port = int(args[0]) if args else 8081
relays = int(args[1]) if len(args) > 1 else 2
KEY, PASSWORD = flags.get("key", ""), flags.get("password", "")
SHELLY_GEN = int(flags.get("shelly-gen", "2"))
power = {str(i): False for i in range(1, relays + 1)}
timers = {}
timers_on = False
sessions = set()
pi_tokens = {KEY} if KEY else set()
tank = {"password": PASSWORD, "schedules": {}, "next": 1}


def switch(n, on):
    power[n] = on
    print("relay %s %s" % (n, "ON" if on else "OFF"), flush=True)
def state():
    return {"POWER%s" % k: "ON" if v else "OFF" for k, v in power.items()}


def run(cmnd):
    global timers_on
    word, _, arg = cmnd.strip().partition(" ")
    low = word.lower()
    if low in ("state", "status"):
        return state()
    if low.startswith("power"):
        n = low[5:] or "1"
        if n not in power:
            return {"Command": "Unknown"}
        a = arg.strip().lower()
        if a in ("on", "1"):
            power[n] = True
        elif a in ("off", "0"):
            power[n] = False
        elif a in ("toggle", "2"):
            power[n] = not power[n]
        if a:
            print("relay %s %s" % (n, "ON" if power[n] else "OFF"), flush=True)
        return {"POWER%s" % n: "ON" if power[n] else "OFF"}
    if low == "timers":
        if arg.strip() in ("0", "1"):
            timers_on = arg.strip() == "1"
        out = {"Timers": "ON" if timers_on else "OFF"}
        for group in range(4):
            out["Timers%d" % (group + 1)] = {
                "Timer%d" % s: timers.get(s, {"Enable": 0}) for s in range(group * 4 + 1, group * 4 + 5)}
        return out
    if low.startswith("timer") and low[5:].isdigit():
        slot = int(low[5:])
        if not 1 <= slot <= 16:
            return {"Command": "Unknown"}
        if arg.strip():
            try:
                timers[slot] = {**timers.get(slot, {}), **json.loads(arg)}
            except ValueError:
                return {"Command": "Error"}
        return {"Timer%d" % slot: timers.get(slot, {"Enable": 0})}
    if low == "time":
        return {"Time": time.strftime("%Y-%m-%dT%H:%M:%S")}
    return {"Command": "Unknown"}


def zeroconf(path, body):
    data = body.get("data") or {}
    if path == "/zeroconf/switches":
        for sw in data.get("switches", []):
            n = str(int(sw["outlet"]) + 1)
            if n not in power:
                return {"error": 422}
            switch(n, sw.get("switch") == "on")
    elif path == "/zeroconf/switch":
        switch("1", data.get("switch") == "on")
    elif path != "/zeroconf/info":
        return {"error": 404}
    switches = [{"switch": "on" if power[k] else "off", "outlet": int(k) - 1} for k in sorted(power, key=int)]
    return {"seq": 1, "error": 0, "data": {"switches": switches}}


def relay(n):
    """Relay n (1-based, as text) or None."""
    return n if n in power else None


def shelly(path, q):
    if path == "/shelly":
        return 200, {"gen": SHELLY_GEN} if SHELLY_GEN >= 2 else {"type": "SHSW-25"}
    if SHELLY_GEN >= 2 and path == "/rpc/Shelly.GetStatus":
        return 200, {"switch:%d" % (int(k) - 1): {"id": int(k) - 1, "output": v} for k, v in power.items()}
    if SHELLY_GEN >= 2 and path == "/rpc/Switch.Set":
        n = relay(str(int(q.get("id", ["-1"])[0]) + 1))
        if n is None:
            return 200, {"id": 1, "error": {"code": -105, "message": "Argument 'id', value %s not found!" % q.get("id")}}
        was = power[n]
        switch(n, q.get("on", [""])[0] == "true")
        return 200, {"was_on": was}
    if SHELLY_GEN < 2 and path == "/status":
        return 200, {"relays": [{"ison": power[k]} for k in sorted(power, key=int)], "time": time.strftime("%H:%M")}
    if SHELLY_GEN < 2 and path.startswith("/relay/"):
        n = relay(str(int(path[7:]) + 1)) if path[7:].isdigit() else None
        if n is None:
            return 404, "Not Found"
        if "turn" in q:
            switch(n, q["turn"][0] == "on")
        return 200, {"ison": power[n]}
    return None


def esphome(method, path):
    if path == "/events":
        return 200, "".join('event: state\ndata: {"id":"switch-relay%s","name":"Relay %s","state":"%s"}\n\n'
                            % (k, k, "ON" if v else "OFF") for k, v in power.items())
    n = relay(path.split("/")[2].removeprefix("relay")) if path.startswith("/switch/relay") else None
    if n is None:
        return 404, "Not Found"
    if method == "POST" and path.endswith(("/turn_on", "/turn_off")):
        switch(n, path.endswith("/turn_on"))
        return 200, ""
    return 200, {"id": "switch-relay" + n, "value": power[n], "state": "ON" if power[n] else "OFF"}


def hue(method, parts, body):
    if len(parts) < 3 or parts[2] != KEY or not KEY:
        return 200, [{"error": {"type": 1, "address": "/" + "/".join(parts[3:]), "description": "unauthorized user"}}]
    if parts[3:] == ["lights"]:
        return 200, {k: {"name": "Plug %s" % k, "state": {"on": v, "reachable": True}} for k, v in power.items()}
    n = relay(parts[4]) if len(parts) > 4 and parts[3] == "lights" else None
    if n is None:
        return 200, [{"error": {"type": 3, "address": "/lights", "description": "resource not available"}}]
    if method == "PUT" and parts[5:] == ["state"]:
        switch(n, bool(body.get("on")))
        return 200, [{"success": {"/lights/%s/state/on" % n: power[n]}}]
    return 200, {"name": "Plug %s" % n, "state": {"on": power[n], "reachable": True}}


def wemo(action, raw):
    name = action.strip('"').rpartition("#")[2]
    if name == "SetBinaryState":
        switch("1", "<BinaryState>1</BinaryState>" in raw)
        inner = "<BinaryState>%d</BinaryState>" % power["1"]
    elif name == "GetBinaryState":
        inner = "<BinaryState>%d</BinaryState>" % power["1"]
    elif name == "GetFriendlyName":
        inner = "<FriendlyName>Tank plug</FriendlyName>"
    else:
        return 500, "<s:Fault>Invalid Action</s:Fault>"
    return 200, ('<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>'
                 '<u:%sResponse xmlns:u="urn:Belkin:service:basicevent:1">%s</u:%sResponse></s:Body></s:Envelope>'
                 % (name, inner, name))


def meross(body):
    h = body.get("header") or {}
    reply = {"messageId": h.get("messageId"), "namespace": h.get("namespace"), "payloadVersion": 1}
    want = hashlib.md5(("%s%s%s" % (h.get("messageId"), KEY, h.get("timestamp"))).encode()).hexdigest()
    if h.get("sign") != want:
        return 200, {"header": {**reply, "method": "ERROR"}, "payload": {"error": {"code": 5001, "detail": "sign error"}}}
    if h.get("namespace") == "Appliance.System.All" and h.get("method") == "GET":
        toggles = [{"channel": 0, "onoff": int(any(power.values()))}] + \
                  [{"channel": int(k), "onoff": int(v)} for k, v in power.items()]
        return 200, {"header": {**reply, "method": "GETACK"}, "payload": {"all": {"digest": {"togglex": toggles}}}}
    if h.get("namespace") == "Appliance.Control.ToggleX" and h.get("method") == "SET":
        t = (body.get("payload") or {}).get("togglex") or {}
        for n in (list(power) if t.get("channel") == 0 else [relay(str(t.get("channel")))]):
            if n is None:
                return 200, {"header": {**reply, "method": "ERROR"}, "payload": {"error": {"code": 5000, "detail": "no such channel"}}}
            switch(n, t.get("onoff") == 1)
        return 200, {"header": {**reply, "method": "SETACK"}, "payload": {}}
    return 200, {"header": {**reply, "method": "ERROR"}, "payload": {"error": {"code": 5000, "detail": "unknown namespace"}}}


def new_session():
    s = secrets.token_hex(8)
    sessions.add(s)
    return s


def cookie(headers, name):
    for part in (headers.get("Cookie") or "").split(";"):
        k, _, v = part.strip().partition("=")
        if k == name:
            return v
    return None


def apex(method, path, headers, body):
    if path == "/rest/login":
        if body.get("password") != PASSWORD:
            return 401, {"error": "bad login"}
        return 200, {"connect.sid": new_session()}
    if cookie(headers, "connect.sid") not in sessions:
        return 401, {"error": "not logged in"}
    def output(k):
        return {"did": "2_%s" % k, "type": "outlet", "name": "Outlet %s" % k, "status": ["ON" if power[k] else "OFF", "", "OK", ""]}
    if path == "/rest/status":
        return 200, {"outputs": [output(k) for k in power]}
    n = relay(path.rpartition("_")[2]) if path.startswith("/rest/status/outputs/2_") else None
    if n is None or method != "PUT":
        return 404, {"error": "not found"}
    switch(n, (body.get("status") or [""])[0] == "ON")
    return 200, output(n)


def reefpi(method, path, headers, body):
    if path == "/auth/signin":
        if body.get("password") != PASSWORD:
            return 401, "Unauthorized"
        return 200, "", {"Set-Cookie": "auth=%s; Path=/" % new_session()}
    if cookie(headers, "auth") not in sessions:
        return 401, "Unauthorized"
    if path == "/api/equipment":
        return 200, [{"id": k, "name": "Equipment %s" % k, "on": v} for k, v in power.items()]
    n = relay(path.split("/")[3]) if path.endswith("/control") else None
    if n is None:
        return 404, "Not Found"
    switch(n, bool(body.get("on")))
    return 200, ""


names = {k: "Relay %s" % k for k in power}


def pi(method, path, headers, body):
    if path == "/info":
        return 200, {"app": "tankside-pi", "id": "pi-%d" % port, "name": "Tankside Pi", "claimed": bool(pi_tokens),
                     "relays": len(power), "sensors": 0}
    if path == "/claim":
        if pi_tokens:
            return 409, {"error": "This Pi already belongs to someone. Reset it to claim it again."}
        pi_tokens.add(secrets.token_hex(16))
        return 200, {"token": next(iter(pi_tokens))}
    if (headers.get("Authorization") or "").removeprefix("Bearer ") not in pi_tokens:
        return 401, {"error": "unknown key"}
    if path == "/config" and method == "PUT":
        for k, r in zip(sorted(power, key=int), body.get("relays") or []):
            names[k] = r.get("name") or names[k]
    elif path.startswith("/relays/") and method == "POST":
        n = relay(path[8:])
        if n is None:
            return 404, {"error": "no such relay"}
        switch(n, bool(body.get("on")))
    elif path not in ("/relays", "/sensors"):
        return 404, {"error": "not found"}
    return 200, {"relays": [{"id": k, "name": names[k], "on": power[k]} for k in sorted(power, key=int)], "sensors": []}


def tankserver(method, path, headers, body):
    if path in ("/api/login", "/api/claim"):
        if not tank["password"]:
            if path == "/api/login":
                return 409, {"error": "unclaimed"}
            tank["password"] = body.get("password") or ""
        if body.get("password") != tank["password"]:
            return 401, {"error": "wrong password"}
        return 200, {"ok": True}, {"Set-Cookie": "session=%s; Path=/; HttpOnly" % new_session()}
    admin = cookie(headers, "session") in sessions
    if path == "/api/state":
        return 200, {"outlets": [{"dp": k, "name": "Outlet %s" % k, "on": v} for k, v in power.items()],
                     "unlocked": admin, "admin": admin, "online": True, "strip": True, "version": "1.0"}
    if not admin:
        return 401, {"error": "sign in first"}
    if path == "/api/toggle":
        n = relay(str(body.get("dp")))
        if n is None:
            return 404, {"error": "That outlet is not on this strip"}
        switch(n, bool(body.get("on")))
        return 200, {"ok": True}
    if path == "/api/schedules":
        if method == "PUT":
            tank["schedules"] = {}
        for rule in (body.get("schedules") or [] if method == "PUT" else [body] if method == "POST" else []):
            rule = {**rule, "id": tank["next"]}
            tank["schedules"][rule["id"]] = rule
            tank["next"] += 1
        if method == "POST":
            return 200, {"schedule": rule}
        return 200, {"schedules": list(tank["schedules"].values())}
    if path.startswith("/api/schedules/") and method == "DELETE":
        tank["schedules"].pop(int(path.rpartition("/")[2]), None)
        return 200, {"ok": True}
    return 404, {"error": "not found"}


def link(path):
    parts = path.split("/")
    n = relay(parts[2]) if len(parts) == 4 else None
    if n is None or parts[3] not in ("on", "off", "status"):
        return 404, "Not Found"
    if parts[3] != "status":
        switch(n, parts[3] == "on")
    return 200, "Relay %s is %s" % (n, "on" if power[n] else "off")


TANK_PATHS = ("login", "claim", "state", "toggle", "schedules")


def route(method, url, headers, raw):
    path, q = url.path, parse_qs(url.query)
    try:
        body = json.loads(raw) if raw.strip()[:1] in (b"{", b"[") else {}
    except ValueError:
        return 400, {"error": "bad json"}
    parts = path.split("/")
    if path == "/cm":
        return 200, run(q.get("cmnd", [""])[0])
    if path.startswith("/zeroconf/"):
        return 200, zeroconf(path, body)
    if path == "/upnp/control/basicevent1":
        return wemo(headers.get("SOAPACTION") or "", raw.decode("utf-8", "replace"))
    if path == "/config" and method == "POST":
        return meross(body)
    if path.startswith("/rest/"):
        return apex(method, path, headers, body)
    if path == "/auth/signin" or path.startswith("/api/equipment"):
        return reefpi(method, path, headers, body)
    if len(parts) > 2 and parts[1] == "api" and parts[2] in TANK_PATHS:
        return tankserver(method, path, headers, body)
    if parts[1] == "api":
        return hue(method, parts, body)
    if path in ("/info", "/claim", "/config", "/relays", "/sensors") or path.startswith("/relays/"):
        return pi(method, path, headers, body)
    if path == "/events" or path.startswith("/switch/"):
        return esphome(method, path)
    if path.startswith("/link/"):
        return link(path)
    return shelly(path, q) or (404, "Not Found")


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with lock:
            code, out, *extra = route(self.command, urlparse(self.path), self.headers, raw)
        text = out if isinstance(out, str) else json.dumps(out)
        body = text.encode()
        self.send_response(code)
        kind = "text/event-stream" if self.path == "/events" else "text/xml" if text.startswith("<") else \
            "text/plain" if isinstance(out, str) else "application/json"
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra[0] if extra else {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, *args):
        pass


lock = threading.Lock()
servers = [ThreadingHTTPServer(("127.0.0.1", p), Handler)
           for p in [port] + [int(a) for a in flags.get("also", "").split(",") if a]]
for s in servers[1:]:
    threading.Thread(target=s.serve_forever, daemon=True).start()
servers[0].serve_forever()
