#!/usr/bin/env python3
"""Stand-in for YouTube's servers and for the app's update site, for tests and tries on this machine.

Not the real services: a small server on 127.0.0.1:443 (TLS with the certificate that stubs/start
makes) that answers as the app expects www.youtube.com, s.youtube.com, i.ytimg.com,
manifest.googlevideo.com and updates.example to answer. Its videos come from stubs/catalog.json;
sign-in, history and paging are kept in memory. Started by stubs/start.
"""
import hashlib, json, os, secrets, ssl, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROOT = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "..", "target", "stubs")
CATALOG = json.load(open(os.path.join(ROOT, "catalog.json"), encoding="utf-8"))
CHANNELS = {c["id"]: c for c in CATALOG["channels"]}
VIDEOS = {v["id"]: v for v in CATALOG["videos"] + CATALOG["shorts"]}
SHORTS = {s["id"] for s in CATALOG["shorts"]}
VISITOR = secrets.token_urlsafe(16)
PAGE = 3  # items in one page of a shelf or shelves in one page of the home
LOCK = threading.Lock()
codes = {}      # device_code -> {"user_code", "expires", "account" or None}
tokens = {}     # access token -> (account, expires)
refreshes = {}  # refresh token -> account
playbacks = {}  # (account, cpn) -> video id
history = {}    # account -> [video ids, newest first]
watched = {}    # account -> {video id: [(start, end)]}


def views(n):
    return f"{n:,}".replace(",", " ") + " zhliadnutí"


def length(seconds):
    return f"{seconds // 3600}:{seconds // 60 % 60:02}:{seconds % 60:02}" if seconds >= 3600 else f"{seconds // 60}:{seconds % 60:02}"


def thumbnails(key):
    return {"thumbnails": [{"url": f"https://i.ytimg.com/vi/{key}/default.jpg", "width": 120, "height": 90},
                           {"url": f"https://i.ytimg.com/vi/{key}/hqdefault.jpg", "width": 480, "height": 360}]}


def owner(video):
    channel = CHANNELS[video["channel"]]
    return {"runs": [{"text": channel["title"], "navigationEndpoint": {"browseEndpoint": {"browseId": channel["id"]}}}]}


def video_renderer(video, grid=False):
    key = "shortBylineText" if grid else "ownerText"
    return {"videoId": video["id"], "title": {"runs": [{"text": video["title"]}]}, key: owner(video),
            "thumbnail": thumbnails(video["id"]), "lengthText": {"simpleText": length(video["seconds"])},
            "viewCountText": {"simpleText": views(video["views"])},
            "publishedTimeText": {"simpleText": video.get("published", "")}}


def item(key):
    """One shelf item: a video, a short or a channel, by its id."""
    if key in CHANNELS:
        return {"gridChannelRenderer": {"channelId": key, "title": {"simpleText": CHANNELS[key]["title"]}, "thumbnail": thumbnails(key)}}
    video = VIDEOS[key]
    if key in SHORTS:
        return {"reelItemRenderer": {"videoId": key, "headline": {"simpleText": video["title"]}, "thumbnail": thumbnails(key),
                                     "viewCountText": {"simpleText": views(video["views"])}}}
    return {"gridVideoRenderer": video_renderer(video, grid=True)}


def shelves(account):
    """The account's home: (title, ids) in order; continuation tokens point into this list."""
    result = []
    if history.get(account):
        result.append(("Pokračovať v sledovaní", list(history[account])))
    videos = [v["id"] for v in CATALOG["videos"]]
    result += [("Odporúčané pre teba", videos), ("Shorts", [s["id"] for s in CATALOG["shorts"]]),
               ("Kanály pre teba", list(CHANNELS)), ("Novinky", videos[::-1])]
    for channel in CHANNELS.values():
        result.append((f"Z kanála {channel['title']}", [v["id"] for v in CATALOG["videos"] if v["channel"] == channel["id"]]))
    return result


def continuations(token):
    return {"continuations": [{"nextContinuationData": {"continuation": token}}]} if token else {}


def shelf_page(account, index, start):
    title, ids = shelves(account)[index]
    chunk = ids[start:start + PAGE]
    more = f"shelf.{index}.{start + PAGE}" if start + PAGE < len(ids) else None
    return title, [item(key) for key in chunk], more


def shelf_renderer(account, index):
    title, items, more = shelf_page(account, index, 0)
    if title == "Shorts":
        return {"reelShelfRenderer": {"title": {"runs": [{"text": title}]}, "items": items, **continuations(more)}}
    return {"shelfRenderer": {"title": {"runs": [{"text": title}]},
                              "content": {"horizontalListRenderer": {"items": items, **continuations(more)}}}}


def section(account, start):
    total = len(shelves(account))
    contents = [shelf_renderer(account, i) for i in range(start, min(start + PAGE, total))]
    return {"contents": contents, **continuations(f"page.{start + PAGE}" if start + PAGE < total else None)}


def browse(account, body):
    token = body.get("continuation")
    if token is None:
        if body.get("browseId") != "FEwhat_to_watch":
            return 400, {"error": {"message": "unknown browseId"}}
        return 200, {"contents": {"tvBrowseRenderer": {"content": {"sectionListRenderer": section(account, 0)}}}}
    parts = token.split(".")
    try:
        if parts[0] == "page" and len(parts) == 2:
            return 200, {"continuationContents": {"sectionListContinuation": section(account, int(parts[1]))}}
        if parts[0] == "shelf" and len(parts) == 3:
            _, items, more = shelf_page(account, int(parts[1]), int(parts[2]))
            return 200, {"continuationContents": {"horizontalListContinuation": {"items": items, **continuations(more)}}}
    except (ValueError, IndexError):
        pass
    return 400, {"error": {"message": "invalid continuation"}}


def png(key, width=48, height=27):
    digest = hashlib.sha256(key.encode()).digest()
    rows = b"".join(b"\0" + digest[:3] * width for _ in range(height))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def html(initial_data=None):
    config = {"VISITOR_DATA": VISITOR, "INNERTUBE_CONTEXT": {"client": {"visitorData": VISITOR, "hl": "sk"}}}
    data = f"<script>var ytInitialData = {json.dumps(initial_data)};</script>" if initial_data is not None else ""
    return f"<!DOCTYPE html><html><head><script>ytcfg.set({json.dumps(config)});</script></head><body>{data}</body></html>"


def search(query):
    words = query.lower().split()
    found = [v for v in CATALOG["videos"] if all(w in (v["title"] + " " + v["keywords"]).lower() for w in words)]
    return {"contents": {"twoColumnSearchResultsRenderer": {"primaryContents": {"sectionListRenderer": {"contents": [
        {"itemSectionRenderer": {"contents": [{"videoRenderer": video_renderer(v)} for v in found]}}]}}}}}


def update_files():
    apk = os.path.join(OUT, "update.apk")
    data = open(apk, "rb").read()
    manifest = {"schemaVersion": 1, "packageName": "sk.weltadex.quiettube", "versionCode": 6, "versionName": "0.3.3",
                "apkUrl": "https://updates.example/android/quiettube-0.3.3.apk", "sha256": hashlib.sha256(data).hexdigest(),
                "sizeBytes": len(data), "minSdk": 26, "notes": "Opravy prehrávania a synchronizácie histórie."}
    return manifest, data


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 30

    def log_message(self, fmt, *args):
        sys.stderr.write(f"{self.headers.get('Host', '')} {fmt % args}\n")

    def send(self, code, body=b"", kind="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def account(self):
        value = self.headers.get("Authorization", "")
        if not value.startswith("Bearer "):
            return None
        found = tokens.get(value[7:])
        return found[0] if found and found[1] > time.time() else None

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0) or 0)).decode("utf-8")

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body()).items()}

    def do_GET(self):
        host = self.headers.get("Host", "").split(":")[0]
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with LOCK:
            if host == "www.youtube.com" and url.path == "/results":
                return self.send(200, html(search(query.get("search_query", ""))), "text/html; charset=utf-8")
            if host == "www.youtube.com" and url.path == "/watch":
                return self.send(200, html(), "text/html; charset=utf-8")
            if host == "i.ytimg.com" and url.path.startswith("/vi/"):
                return self.send(200, png(url.path.split("/")[2]), "image/png")
            if host == "manifest.googlevideo.com":
                return self.hls(url.path)
            if host == "s.youtube.com" and url.path in ("/api/stats/playback", "/api/stats/watchtime"):
                return self.stats(url.path, query)
            if host == "updates.example" and url.path == "/android/latest.json":
                return self.send(200, update_files()[0])
            if host == "updates.example" and url.path == "/android/quiettube-0.3.3.apk":
                return self.send(200, update_files()[1], "application/vnd.android.package-archive")
        self.send(404, {"error": "not found"})

    def hls(self, path):
        parts = path.strip("/").split("/")
        video = VIDEOS.get(parts[parts.index("id") + 1]) if "id" in parts[:-1] else None
        if video is None:
            return self.send(404, {"error": "not found"})
        base = f"https://manifest.googlevideo.com/api/manifest/hls_playlist/id/{video['id']}/itag"
        if parts[2] == "hls_variant":
            lines = ["#EXTM3U"]
            for height, bandwidth in ((1080, 5000000), (720, 2500000), (480, 1000000)):
                lines += [f"#EXT-X-STREAM-INF:BANDWIDTH={bandwidth},RESOLUTION={height * 16 // 9}x{height}",
                          f"{base}/{height}/index.m3u8"]
        else:
            height = parts[parts.index("itag") + 1]
            lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:10", "#EXT-X-PLAYLIST-TYPE:VOD"]
            for start in range(0, video["seconds"], 10):
                lines += [f"#EXTINF:{min(10, video['seconds'] - start)}.0,",
                          f"https://manifest.googlevideo.com/videoplayback/id/{video['id']}/itag/{height}/sq/{start // 10}"]
            lines.append("#EXT-X-ENDLIST")
        self.send(200, "\n".join(lines) + "\n", "application/vnd.apple.mpegurl")

    def stats(self, path, query):
        account = self.account()
        if account is None:
            return self.send(401, {"error": "unauthorized"})
        video, cpn = query.get("docid"), query.get("cpn")
        if video not in VIDEOS or not cpn:
            return self.send(400, {"error": "bad request"})
        if path.endswith("playback"):
            playbacks[(account, cpn)] = video
            history[account] = [video] + [v for v in history.get(account, []) if v != video]
            return self.send(200, "")
        try:
            starts = [float(x) for x in query["st"].split(",")]
            ends = [float(x) for x in query["et"].split(",")]
        except (KeyError, ValueError):
            return self.send(400, {"error": "bad segments"})
        if playbacks.get((account, cpn)) != video or len(starts) != len(ends) or any(s >= e for s, e in zip(starts, ends)):
            return self.send(400, {"error": "bad request"})
        watched.setdefault(account, {}).setdefault(video, []).extend(zip(starts, ends))
        self.send(200, "")

    def do_POST(self):
        host = self.headers.get("Host", "").split(":")[0]
        path = urlsplit(self.path).path
        with LOCK:
            if host == "www.youtube.com" and path == "/youtubei/v1/player":
                return self.player(json.loads(self.body()))
            if host == "www.youtube.com" and path == "/youtubei/v1/browse":
                account = self.account()
                if account is None:
                    return self.send(401, {"error": {"code": 401, "message": "unauthorized"}})
                return self.send(*browse(account, json.loads(self.body())))
            if host == "www.youtube.com" and path == "/o/oauth2/device/code":
                self.form()
                device, user = secrets.token_urlsafe(24), "-".join(secrets.token_hex(2).upper() for _ in range(2))
                codes[device] = {"user_code": user, "expires": time.time() + 1800, "account": None}
                return self.send(200, {"device_code": device, "user_code": user, "expires_in": 1800, "interval": 5,
                                       "verification_url": "https://www.youtube.com/activate"})
            if host == "www.youtube.com" and path == "/activate":
                form = self.form()
                for code in codes.values():
                    if code["user_code"] == form.get("user_code", "").upper() and code["expires"] > time.time():
                        code["account"] = form.get("account", "divak")
                        return self.send(200, "Zariadenie je prihlásené.", "text/plain; charset=utf-8")
                return self.send(404, "Neznámy kód.", "text/plain; charset=utf-8")
            if host == "www.youtube.com" and path == "/o/oauth2/token":
                return self.token(self.form())
        self.send(404, {"error": "not found"})

    def token(self, form):
        if form.get("grant_type") == "refresh_token":
            account = refreshes.get(form.get("refresh_token"))
            if account is None:
                return self.send(400, {"error": "invalid_grant"})
            return self.send(200, {"access_token": self.issue(account), "expires_in": 3600, "token_type": "Bearer"})
        code = codes.get(form.get("device_code"))
        if code is None or code["expires"] <= time.time():
            return self.send(400, {"error": "expired_token"})
        if code["account"] is None:
            return self.send(400, {"error": "authorization_pending"})
        del codes[form["device_code"]]
        refresh = secrets.token_urlsafe(32)
        refreshes[refresh] = code["account"]
        self.send(200, {"access_token": self.issue(code["account"]), "refresh_token": refresh, "expires_in": 3600,
                        "token_type": "Bearer"})

    def issue(self, account):
        value = secrets.token_urlsafe(32)
        tokens[value] = (account, time.time() + 3600)
        return value

    def player(self, body):
        video = VIDEOS.get(body.get("videoId"))
        if video is None:
            return self.send(200, {"playabilityStatus": {"status": "ERROR", "reason": "Toto video nie je k dispozícii."}})
        key = video["id"]
        response = {"playabilityStatus": {"status": "OK"},
                    "videoDetails": {"videoId": key, "title": video["title"], "author": CHANNELS[video["channel"]]["title"],
                                     "lengthSeconds": str(video["seconds"])},
                    "streamingData": {"hlsManifestUrl": f"https://manifest.googlevideo.com/api/manifest/hls_variant/id/{key}/file/index.m3u8"}}
        if self.account() is not None:
            response["playbackTracking"] = {
                "videostatsPlaybackUrl": {"baseUrl": f"https://s.youtube.com/api/stats/playback?docid={key}&ns=yt&el=detailpage"},
                "videostatsWatchtimeUrl": {"baseUrl": f"https://s.youtube.com/api/stats/watchtime?docid={key}&ns=yt&el=detailpage"}}
        self.send(200, response)


def main():
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(OUT, "cert.pem"), os.path.join(OUT, "key.pem"))
    # The handshake runs in each request's thread, so one stalled client can't hold up the others.
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.daemon_threads = True
    server.serve_forever()


if __name__ == "__main__":
    main()
