#!/usr/bin/env python3
"""Stand-in for the app's API server: GET /domain?appId=ID is answered {"cName": domain} for the app ids
it is given, {} for others.  Usage: api_server.py PORT APP_ID=DOMAIN ..."""
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

DOMAINS = dict(pair.split("=", 1) for pair in sys.argv[2:])


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        app_id = parse_qs(urlparse(self.path).query).get("appId", [""])[0]
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps({"cName": DOMAINS[app_id]} if app_id in DOMAINS else {}).encode())


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
