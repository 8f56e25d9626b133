#!/usr/bin/env python3
"""Stand-in for a WiZ smart plug (a device this machine lacks): UDP JSON on 127.0.0.1:PORT.
It answers getPilot, setPilot (params.state), registration and getSystemConfig, keeps the plug's
state and prints every switch.  Usage: wiz.py [PORT]   (the driver's host is 127.0.0.1:PORT)
"""
import json, socket, sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 38899
MAC = "a8bb50%06x" % port
state = False
s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
s.bind(("127.0.0.1", port))
while True:
    data, sender = s.recvfrom(2048)
    try:
        ask = json.loads(data)
        method = ask["method"]
    except (ValueError, KeyError, TypeError):
        continue
    if method == "getPilot":
        result = {"mac": MAC, "rssi": -50, "state": state}
    elif method == "setPilot" and isinstance((ask.get("params") or {}).get("state"), bool):
        state = ask["params"]["state"]
        print("plug %s" % ("ON" if state else "OFF"), flush=True)
        result = {"success": True}
    elif method == "registration":
        result = {"mac": MAC, "success": True}
    elif method == "getSystemConfig":
        result = {"mac": MAC, "moduleName": "ESP10_SOCKET_06"}
    else:
        s.sendto(json.dumps({"method": method, "error": {"code": -32601, "message": "Method not found"}}).encode(), sender)
        continue
    s.sendto(json.dumps({"method": method, "env": "pro", "result": result}).encode(), sender)
