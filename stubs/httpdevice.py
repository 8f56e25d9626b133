#!/usr/bin/env python3
"""Stand-in for HTTP-JSON plugs (devices this machine lacks), on 127.0.0.1, one path per kind.

Tasmota: /cm?cmnd=... for State / Status, Power<n> On|Off|Toggle, Timer<n> {json}, Timers [0|1],
Time. Sonoff DIY: POST /zeroconf/info, /zeroconf/switches and /zeroconf/switch. Both kinds switch
the same relays (Tasmota numbers them from 1, Sonoff outlets from 0); it keeps their state and
the timers, and prints every switch.  Usage: httpdevice.py PORT [RELAYS]
"""
import json, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
relays = int(sys.argv[2]) if len(sys.argv) > 2 else 2
power = {str(i): False for i in range(1, relays + 1)}
timers = {}
timers_on = False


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
            power[n] = sw.get("switch") == "on"
            print("relay %s %s" % (n, "ON" if power[n] else "OFF"), flush=True)
    elif path == "/zeroconf/switch":
        power["1"] = data.get("switch") == "on"
        print("relay 1 %s" % ("ON" if power["1"] else "OFF"), flush=True)
    elif path != "/zeroconf/info":
        return {"error": 404}
    switches = [{"switch": "on" if power[k] else "off", "outlet": int(k) - 1} for k in sorted(power, key=int)]
    return {"seq": 1, "error": 0, "data": {"switches": switches}}


class Handler(BaseHTTPRequestHandler):
    def reply(self, obj):
        body = json.dumps(obj).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            self.reply(zeroconf(urlparse(self.path).path, json.loads(raw or b"{}")))
        except (ValueError, KeyError, TypeError):
            self.reply({"error": 400})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/cm":
            self.send_error(404)
            return
        self.reply(run(parse_qs(url.query).get("cmnd", [""])[0]))

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
