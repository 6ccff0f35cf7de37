#!/usr/bin/env python3
"""Stand-in for the app's config server, which can't be had: serves the app config JSON and the feed
files from one folder on this machine (127.0.0.1 only), as plain files over HTTP.

    python3 stubs/config-server.py [--port 8642] [--dir stubs/config]

The app's string settings_config_url points at http://127.0.0.1:8642/config.json.
"""
import argparse
import functools
import http.server
import os

parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument("--port", type=int, default=8642)
parser.add_argument("--dir", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "config"))
args = parser.parse_args()


class Handler(http.server.SimpleHTTPRequestHandler):
    # Volley reads a body without a charset as ISO-8859-1: name UTF-8 for the text types.
    extensions_map = {**http.server.SimpleHTTPRequestHandler.extensions_map,
                      ".json": "application/json; charset=utf-8",
                      ".xml": "application/xml; charset=utf-8",
                      ".rss": "application/rss+xml; charset=utf-8"}


server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), functools.partial(Handler, directory=args.dir))
print(f"Serving {args.dir} on http://127.0.0.1:{args.port}/", flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    pass
