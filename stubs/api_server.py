#!/usr/bin/env python3
"""Stand-in for the app's API server: answers GET /domain?appId=ID with {"cName": domain} for the
app ids it is given, and with {} for any other.  Usage: api_server.py PORT APP_ID=DOMAIN ..."""
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

DOMAINS = dict(pair.split("=", 1) for pair in sys.argv[2:])


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/domain":
            self.send_error(404)
            return
        app_id = parse_qs(url.query).get("appId", [""])[0]
        body = json.dumps({"cName": DOMAINS[app_id]} if app_id in DOMAINS else {}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
