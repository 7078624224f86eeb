#!/usr/bin/env python3
"""Stand-in for the public web site that SERVER_CHIAMETE_REMOTO_WWW names (RemoteCmd.abl).

It records every command it gets (its query parameters, one JSON line each) in the file given
with --log and answers OK; GET /notifiche lists what it has recorded.
Start: python3 stubs/www/server.py --port 8099 --log /tmp/www-notifiche.jsonl
and set the parameter SERVER_CHIAMETE_REMOTO_WWW to http://localhost:8099/RemoteCmd.abl
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8099)
    ap.add_argument("--log", default="/tmp/www-notifiche.jsonl")
    args = ap.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlsplit(self.path)
            if url.path.endswith("/notifiche"):
                try:
                    with open(args.log) as f:
                        body = "[" + ",".join(line.strip() for line in f if line.strip()) + "]"
                except FileNotFoundError:
                    body = "[]"
                self.answer(body, "application/json")
                return
            with open(args.log, "a") as f:
                f.write(json.dumps(dict(parse_qsl(url.query), path=url.path)) + "\n")
            self.answer("OK", "text/plain")

        def answer(self, body, ctype):
            data = body.encode()
            self.send_response(200)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    ThreadingHTTPServer(("localhost", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
