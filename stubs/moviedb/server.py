# Stand-in for the movie database web API, for tests and local runs.
# Serves the requests the app's movie lookup client (extrenalapi package) makes, answering from catalog.json next to this file.
#
# Usage: python3 stubs/moviedb/server.py PORT
# Then point the app at it with the system property tmdb.api.root=http://127.0.0.1:PORT/3/
# The api_key parameter is accepted and ignored.

import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))

with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)
GENRES = {g["id"]: g["name"] for g in CATALOG["genres"]}
TITLES = CATALOG["titles"]
DETAIL_ONLY = ("runtime", "episode_run_time")


def normalize(text):
    """Lower case, punctuation dropped, runs of whitespace collapsed."""
    kept = "".join(c for c in text.lower() if c.isalnum() or c.isspace())
    return " ".join(kept.split())


def name_of(rec):
    return rec.get("title") or rec.get("name") or ""


def year_of(rec):
    return (rec.get("release_date") or rec.get("first_air_date") or "")[:4]


def summary(rec):
    """A record as it appears in search and find results."""
    return {k: v for k, v in rec.items() if k not in DETAIL_ONLY}


def detail(rec):
    """A record as returned by /movie/{id} and /tv/{id}."""
    out = dict(rec)
    out["genres"] = [{"id": g, "name": GENRES[g]} for g in rec["genre_ids"] if g in GENRES]
    return out


def results(recs):
    return {"page": 1, "results": [summary(r) for r in recs],
            "total_results": len(recs), "total_pages": 1}


def search(media_type, params):
    query = normalize(params.get("query", [""])[0])
    year = params.get("year", [""])[0].strip()
    found = []
    if query:
        for rec in TITLES:
            if media_type and rec["media_type"] != media_type:
                continue
            if query not in normalize(name_of(rec)):
                continue
            if year and year_of(rec) != year:
                continue
            found.append(rec)
    return results(found)


def not_found():
    return 404, {"status_code": 34,
                 "status_message": "The resource you requested could not be found."}


def route(path, params):
    """Returns (status, json body) for an API path below /3/ (configuration is served by the handler)."""
    if path == "genre/movie/list":
        return 200, {"genres": CATALOG["genres"]}
    m = re.fullmatch(r"search/(movie|tv|multi)", path)
    if m:
        return 200, search(None if m.group(1) == "multi" else m.group(1), params)
    m = re.fullmatch(r"find/([^/]+)", path)
    if m:
        wanted = m.group(1).lower()
        return 200, results([r for r in TITLES if r["imdb_id"].lower() == wanted])
    m = re.fullmatch(r"(movie|tv)/(\d+)", path)
    if m:
        for rec in TITLES:
            if rec["media_type"] == m.group(1) and rec["id"] == int(m.group(2)):
                return 200, detail(rec)
    return not_found()


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        url = urlsplit(self.path)
        path = unquote(url.path)
        params = parse_qs(url.query, keep_blank_values=True)

        if path.startswith("/images/"):
            self.send_image(path)
            return
        if not path.startswith("/3/"):
            self.send_json(*not_found())
            return
        path = path[len("/3/"):].strip("/")
        if path == "configuration":
            host = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
            self.send_json(200, {"images": {
                "base_url": "http://%s/images/" % host,
                "poster_sizes": ["w92", "w342", "w780", "original"],
                "backdrop_sizes": ["w300", "w1280", "original"]}})
            return
        self.send_json(*route(path, params))

    def send_image(self, path):
        m = re.fullmatch(r"/images/[^/]+/([A-Za-z0-9_-]+\.png)", path)
        file = m and os.path.join(HERE, m.group(1))
        if not file or not os.path.isfile(file):
            self.send_json(*not_found())
            return
        with open(file, "rb") as f:
            self.send_body(200, "image/png", f.read())

    def send_json(self, status, body):
        self.send_body(status, "application/json; charset=utf-8",
                       json.dumps(body, ensure_ascii=False).encode("utf-8"))

    def send_body(self, status, content_type, data):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("moviedb: %s\n" % (fmt % args))


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: python3 server.py PORT")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
