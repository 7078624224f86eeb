#!/usr/bin/python3
"""Stand-in for the Google Cloud Vision server: POST /v1/images:annotate with FACE_DETECTION.

It reads {"requests":[{"image":{"content":base64}, "features":[{"type":"FACE_DETECTION","maxResults":N}]}]}
(as it.quamezo.face.api.vision.GoogleVisionApi sends it), finds the faces of each image with an
OpenCV Haar cascade and the eyes in each face with the eye cascade, and answers
{"responses":[{"faceAnnotations":[{"fdBoundingPoly":{"vertices":[4 x {x,y}]},
"landmarks":[{"type":"LEFT_EYE","position":{x,y,z}}, ...]}]}]}; an image with no face gives {}.
Start: /usr/bin/python3 stubs/google-vision/server.py --port 8098
and set the parameter GOOGLE_VISION_API_URL to http://localhost:8098/v1/images:annotate
(with --port 0 it takes a free port; the first line it prints is the port).
"""
import argparse
import base64
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import cv2
import numpy as np

CASCADES = "/usr/share/opencv4/haarcascades/"


def annotate(content, max_results, faces_cc, eyes_cc):
    img = cv2.imdecode(np.frombuffer(base64.b64decode(content), np.uint8), cv2.IMREAD_GRAYSCALE)
    if img is None:
        return {"error": {"code": 3, "message": "Bad image data."}}
    found = []
    for (x, y, w, h) in faces_cc.detectMultiScale(img)[:max_results]:
        x, y, w, h = int(x), int(y), int(w), int(h)
        vertices = [{"x": x, "y": y}, {"x": x + w, "y": y}, {"x": x + w, "y": y + h}, {"x": x, "y": y + h}]
        eyes = sorted(eyes_cc.detectMultiScale(img[y:y + h // 2 + h // 8, x:x + w]), key=lambda e: -e[2])[:2]
        landmarks = []
        if len(eyes) == 2:
            # the person's left eye is on the right of the picture
            (rx, ry), (lx, ly) = sorted((x + int(e[0]) + int(e[2]) // 2, y + int(e[1]) + int(e[3]) // 2) for e in eyes)
            for t, px, py in (("LEFT_EYE", lx, ly), ("RIGHT_EYE", rx, ry),
                              ("MIDPOINT_BETWEEN_EYES", (lx + rx) // 2, (ly + ry) // 2)):
                landmarks.append({"type": t, "position": {"x": px, "y": py, "z": 0}})
        found.append({"fdBoundingPoly": {"vertices": vertices}, "landmarks": landmarks})
    return {"faceAnnotations": found} if found else {}


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8098)
    args = ap.parse_args()
    faces_cc = cv2.CascadeClassifier(CASCADES + "haarcascade_frontalface_default.xml")
    eyes_cc = cv2.CascadeClassifier(CASCADES + "haarcascade_eye.xml")

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            if not self.path.split("?")[0].endswith("images:annotate"):
                self.answer(404, {"error": {"code": 404, "message": "Not found: " + self.path}})
                return
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
                responses = []
                for r in body["requests"]:
                    features = [f for f in r.get("features", []) if f.get("type") == "FACE_DETECTION"]
                    responses.append(annotate(r["image"]["content"], features[0].get("maxResults", 10),
                                              faces_cc, eyes_cc) if features else {})
            except (ValueError, KeyError, TypeError) as e:
                self.answer(400, {"error": {"code": 400, "message": "Invalid JSON payload: %s" % e,
                                            "status": "INVALID_ARGUMENT"}})
                return
            self.answer(200, {"responses": responses})

        def answer(self, code, obj):
            data = json.dumps(obj).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json; charset=UTF-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
