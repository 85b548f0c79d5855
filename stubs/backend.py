#!/usr/bin/env python3
"""Stand-in for the IPTV back-end, which can't be had here (see README).

One process, two listeners on this machine: the web services over HTTPS (port 443, certificate
server.pem signed by the app's assets/rootCA.pem) and the streams, recordings, on-demand link and
channel logos over HTTP (port 80), since the app turns https:// into http:// keeping the host.
Every answer is computed from backend.json, the request and the clock; recordings added or
deleted live in this process.
"""
import json
import os
import secrets
import ssl
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
HOST = "127.0.0.1"
HTTPS_PORT = 443
HTTP_PORT = 80

with open(os.path.join(HERE, "backend.json")) as f:
    DATA = json.load(f)
ACCOUNT = DATA["account"]
CHANNELS = {c["cid"]: c for c in DATA["channels"]}
LOCK = threading.Lock()
TOKENS = set()
RECORDINGS = {}  # rid -> dict(cid, start, end, show, options)


def guide(channel, now=None):
    """The channel's programme repeated from some hours ago to some hours ahead."""
    now = int(now or time.time())
    items = channel["programme"]
    cycle = sum(i["minutes"] for i in items) * 60
    if not cycle:
        return []
    first = now - DATA["guide_hours"]["before"] * 3600
    start = first - first % cycle
    last = now + DATA["guide_hours"]["after"] * 3600
    entries, k = [], 0
    while start < last:
        item = items[k % len(items)]
        end = start + item["minutes"] * 60
        entry = {"name": item["name"], "start": str(start), "end": str(end), "desc": item["desc"],
                 "url": "rec/%s/%d.m3u8" % (channel["cid"], start),
                 "avail": "true" if channel["recorded"] and end <= now else "false",
                 "type": item["type"]}
        if "tmid" in item:
            entry.update(tmid="%s%d" % (item["tmid"], start), season=item["season"],
                         number=str(start // cycle))
        entries.append(entry)
        start, k = end, k + 1
    return entries


def find_entry(cid, start):
    channel = CHANNELS.get(cid)
    for e in guide(channel) if channel else []:
        if e["start"] == str(start):
            return e
    return None


def load_recordings():
    """The scheduled recordings of the data file, each on the latest ended airing of its show."""
    now = time.time()
    for r in DATA["recordings"]:
        aired = [e for e in guide(CHANNELS[r["cid"]]) if e["name"] == r["show"] and int(e["end"]) <= now]
        e = aired[-1]
        RECORDINGS[r["id"]] = {"cid": r["cid"], "start": e["start"], "end": e["end"], "show": r["show"],
                               "options": str((r["series"] << 24) | (r["interval"] << 8) | r["keep"])}


def recorded_tmids(rec):
    """The ended episodes of a recording: its show on every airing for a series, else those
    inside its window."""
    opt = int(rec["options"])
    series = opt > 0 and (opt >> 24) & 0xff == 1
    now = time.time()
    out = []
    for e in guide(CHANNELS[rec["cid"]]):
        if "tmid" not in e or int(e["end"]) > now:
            continue
        if (series and e["name"] == rec["show"]) or \
                (int(rec["start"]) <= int(e["start"]) < int(rec["end"])):
            out.append(e["tmid"])
    return out


def known_tmid(tmid):
    """Seconds of the on-demand item or recorded guide entry with this TMSId, or None."""
    for item in DATA["ondemand"]:
        if item["TMSId"] == tmid:
            return item["minutes"] * 60
    now = time.time()
    for channel in DATA["channels"]:
        for e in guide(channel):
            if e.get("tmid") == tmid and int(e["end"]) <= now:
                return int(e["end"]) - int(e["start"])
    return None


def server_of(key):
    return next((s for s in DATA["servers"] if s["key"] == key), None)


def command(req):
    com = req.get("com")
    if com == "Login":
        if req.get("user") != ACCOUNT["user"] or req.get("pass") != ACCOUNT["password"]:
            return {"sta": "invalid"}
        with LOCK:
            recs = [dict(id=rid, **r) for rid, r in sorted(RECORDINGS.items(), key=lambda x: int(x[0]))]
        return {"sta": "success",
                "servers": [dict(id=s["id"], url=s["url"], name=s["name"], key=s["key"], type=s["type"],
                                 account=ACCOUNT["id"]) for s in DATA["servers"]],
                "channels": [{k: c[k] for k in ("cid", "name", "logo", "type")} | {"number": c["number"]}
                             for c in DATA["channels"]],
                "recordings": recs}
    server = server_of(req.get("sec"))
    if server is None or req.get("user") != ACCOUNT["user"]:
        return {"sta": "denied"}
    mine = [c for c in DATA["channels"] if c["server"] == server["id"]]
    if com == "GetEPG":
        if req.get("id") != ACCOUNT["id"]:
            return {"sta": "denied"}
        rl = [guide(c) or False for c in mine]
        return {"sta": "success", "chan": [c["cid"] for c in mine],
                "url": ["live/%s/index.m3u8" % c["cid"] for c in mine], "rl": rl}
    if com == "GetOnDemand":
        if req.get("id") != ACCOUNT["user"]:
            return {"sta": "denied"}
        now = int(time.time())
        items = [{k: i[k] for k in ("TMSId", "cid", "name", "desc", "type", "number", "progType", "season")}
                 | {"startt": str(now - now % 1800 - i["hours_ago"] * 3600)} for i in DATA["ondemand"]]
        return {"sta": "success", "list": items}
    if req.get("id") != ACCOUNT["id"]:
        return {"sta": "denied"}
    if com == "GetOnDemandToken":
        token = secrets.token_hex(12)
        with LOCK:
            TOKENS.add(token)
        return {"sta": "success", "token": token}
    if com == "GetListShows":
        return {"sta": "success"}
    rid = str(req.get("rid", ""))
    if com == "GetPVRRecordingV2":
        with LOCK:
            rec = RECORDINGS.get(rid)
        return {"sta": "success", "tmids": recorded_tmids(rec)} if rec else {"sta": "norecord"}
    if com == "AddPVRRecording":
        try:
            start, end, options = int(req["start"]), int(req["end"]), int(req["options"])
        except (KeyError, ValueError):
            return {"sta": "invalid"}
        if req.get("cid") not in [c["cid"] for c in mine] or end <= start:
            return {"sta": "invalid"}
        with LOCK:
            rid = str(max([int(r) for r in RECORDINGS] + [0]) + 1)
            RECORDINGS[rid] = {"cid": req["cid"], "start": str(start), "end": str(end),
                               "show": str(req.get("show", "")), "options": str(options)}
        return {"sta": "success", "rid": rid}
    if com == "DeletePVRRecording":
        with LOCK:
            return {"sta": "success"} if RECORDINGS.pop(rid, None) else {"sta": "norecord"}
    return {"sta": "unknown"}


def media_playlist(seconds, segment=10, sequence=0, ended=True):
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % segment,
             "#EXT-X-MEDIA-SEQUENCE:%d" % sequence]
    for n in range(int((seconds + segment - 1) // segment)):
        lines += ["#EXTINF:%.1f," % min(segment, seconds - n * segment), "seg%d.ts" % (sequence + n)]
    if ended:
        lines.append("#EXT-X-ENDLIST")
    return "\n".join(lines) + "\n"


def png(rgb, size=64):
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        if os.environ.get("BACKEND_LOG"):
            sys.stderr.write("backend: " + fmt % args + "\n")

    def reply(self, code, body, kind):
        body = body.encode() if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.server.server_port != HTTPS_PORT or self.path != "/IPTVWebServices/WorkerWebServices.php":
            return self.reply(404, "not found", "text/plain")
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        try:
            req = json.loads(raw[5:]) if raw.startswith("json=") else None
        except ValueError:
            req = None
        answer = command(req) if isinstance(req, dict) else {"sta": "badrequest"}
        answer["sec"] = DATA["response_sec"]
        self.reply(200, json.dumps(answer), "application/json")

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        m3u8 = "application/vnd.apple.mpegurl"
        if url.path == "/live/OnDemand.php":
            q = parse_qs(url.query)
            with LOCK:
                valid = q.get("token", [""])[0] in TOKENS
            if not valid:
                return self.reply(403, "bad token", "text/plain")
            seconds = known_tmid(q.get("tmsid", [""])[0])
            if seconds is None:
                return self.reply(404, "unknown tmsid", "text/plain")
            return self.reply(200, media_playlist(seconds), m3u8)
        if len(parts) == 3 and parts[0] == "live" and parts[1] in CHANNELS and CHANNELS[parts[1]]["programme"]:
            if parts[2] == "index.m3u8":
                body = ["#EXTM3U"]
                for n, (lang, name, channels) in enumerate(DATA["audio"]):
                    body.append('#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="%s",LANGUAGE="%s",CHANNELS="%d",'
                                'DEFAULT=%s,URI="audio_%s.m3u8"' % (name, lang, channels, "NO" if n else "YES", lang))
                for lang, name in DATA["subtitles"]:
                    body.append('#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="%s",LANGUAGE="%s",'
                                'URI="subs_%s.m3u8"' % (name, lang, lang))
                for w, h, rate in DATA["variants"]:
                    body += ['#EXT-X-STREAM-INF:BANDWIDTH=%d,RESOLUTION=%dx%d,AUDIO="aud",SUBTITLES="subs"'
                             % (rate, w, h), "%d.m3u8" % h]
                return self.reply(200, "\n".join(body) + "\n", m3u8)
            if parts[2] in ["%d.m3u8" % v[1] for v in DATA["variants"]] + \
                    ["audio_%s.m3u8" % a[0] for a in DATA["audio"]] + ["subs_%s.m3u8" % t[0] for t in DATA["subtitles"]]:
                return self.reply(200, media_playlist(30, 10, int(time.time()) // 10, False), m3u8)
        if len(parts) == 3 and parts[0] == "rec" and parts[2].endswith(".m3u8"):
            e = find_entry(parts[1], parts[2][:-5])
            if e and e["avail"] == "true":
                return self.reply(200, media_playlist(int(e["end"]) - int(e["start"])), m3u8)
        if len(parts) == 2 and parts[0] == "logos":
            channel = next((c for c in DATA["channels"] if c["logo"] == parts[1]), None)
            if channel:
                return self.reply(200, png(channel["colour"]), "image/png")
        self.reply(404, "not found", "text/plain")


def main():
    load_recordings()
    https = ThreadingHTTPServer((HOST, HTTPS_PORT), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "server.pem"), os.path.join(HERE, "server.key"))
    https.socket = context.wrap_socket(https.socket, server_side=True)
    http = ThreadingHTTPServer((HOST, HTTP_PORT), Handler)
    threading.Thread(target=http.serve_forever, daemon=True).start()
    print("stub back-end: https://%s:%d and http://%s:%d" % (HOST, HTTPS_PORT, HOST, HTTP_PORT), flush=True)
    https.serve_forever()


if __name__ == "__main__":
    main()
