#!/usr/bin/env python3
"""Stand-in for the GPS tracking platform that the app talks to (a server that commands GPS
devices, which cannot be had here). It answers the app's form-encoded POSTs from the accounts and
devices in data.json, kept in memory: commands change the stored device settings.

Usage: python3 stubs/server.py [port]   (8088 by default)
"""
import itertools
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)
DEVICES = {d["id"]: d for d in DATA["devices"]}
COMMANDS = {}
NEXT_COMMAND_ID = itertools.count(1001)


def device(form):
    try:
        return DEVICES.get(int(form.get("DeviceID", "")))
    except ValueError:
        return None


def login(form):
    name, password = form.get("Name", ""), form.get("Pass", "")
    common = {"version": DATA["version"], "url": DATA["url"]}
    if form.get("LoginType") == "1":
        for d in DATA["devices"]:
            if d["name"] == name and d["password"] == password:
                return {"state": 0, "deviceInfo": dict(common, deviceID=d["id"], deviceName=d["name"],
                                                       model=d["model"], timeZone=d["timeZone"], warnStr=d["warnStr"])}
    else:
        for u in DATA["users"]:
            if u["name"] == name and u["pass"] == password:
                return {"state": 0, "userInfo": dict(common, userID=u["userID"], timeZone=u["timeZone"],
                                                     warnStr=u["warnStr"])}
    return {"state": 1}


def get_device_list(form):
    user = next((u for u in DATA["users"] if str(u["userID"]) == form.get("ID")), None)
    if not user or not user["devices"]:
        return {"state": 2002}
    return {"state": 0, "arr": [{"id": d["id"], "name": d["name"], "model": d["model"],
                                 "sendCommand": d["sendCommand"]} for d in map(DEVICES.get, user["devices"])]}


def get_device_set_info(form):
    d = device(form)
    return dict(d["settings"], state=0) if d else {"state": 2002}


def send_command(form):
    d = device(form)
    if not d:
        return -1
    if not d["online"]:
        return -2
    kind, value = form.get("CommandType", ""), form.get("Paramter", "")
    if kind not in d["sendCommand"].split(","):
        return -4
    settings = d["settings"]
    if kind in ("S2", "CENTER"):
        settings["centerPhone"] = value
    elif kind in ("S8", "SOS"):
        settings["sos1"], settings["sos2"], settings["sos3"] = (value.split(",") + ["", "", ""])[:3]
    elif kind in ("D1", "UPLOAD"):
        settings["uploadTime"] = value
    elif kind == "WHITELIST1":
        settings["bmd"] = value
    elif kind == "REMOVE":
        settings["remove"] = value
    command_id = next(NEXT_COMMAND_ID)
    COMMANDS[command_id] = d["id"]
    return command_id


def get_response(form):
    try:
        known = int(form.get("CommandID", "")) in COMMANDS
    except ValueError:
        known = False
    return {"state": 0, "isResponse": 1} if known else {"state": 2002}


def get_tracking(form):
    d = device(form)
    return dict(d["tracking"], state=0) if d else {"state": 2002}


METHODS = {"Login": login, "GetDeviceList": get_device_list, "GetDeviceSetInfo": get_device_set_info,
           "SendCommandByAPP": send_command, "GetResponse": get_response, "GetTracking": get_tracking}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        method = METHODS.get(self.path.strip("/"))
        if not method:
            self.send_error(404)
            return
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True).items()}
        result = method(form)
        body = (str(result) if isinstance(result, int) else json.dumps(result)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8088
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on port %d" % port, flush=True)
    server.serve_forever()
