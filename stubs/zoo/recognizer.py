#!/usr/bin/python3
"""Stand-in for the zoo face recognition script (parameter PATH_ZOO_FACE_RECOGNITION_SCRIPT), run by
FaceZooRestSvlt._scoring_POST as: recognizer.py --input_json IN [--output_json OUT] -d

IN is {"dis_type", "conf_threshold", "target": {"id", "path", "md5", "type"}, "query": [{"id",
"path", "md5", "type"}]}. Each image's face is its largest face found by detection.py (the whole
image when none is found, as for a face crop), equalized, cut to 96x96 and described by the
histograms of its local binary patterns on a 4x4 grid. The score of a query against the target
is, for dis_type 0, the cosine of the two descriptors and, for dis_type 1, 1 - half the L1 distance
of the normalized descriptors: 1 for the same face, lower the more the faces differ.
The answer, printed on stdout (which the servlet parses) and written to OUT when given, is
{"success": true, "msg", "target": {"id", "md5", "type"}, "responses": [{"md5", "score", "type"}]}.
-d deletes IN at the end. An image that can't be read ends the script with an error and no JSON.
"""
import argparse
import json
import os

import cv2
import numpy as np

from detection import find_faces, read_gray

SIZE, GRID = 96, 4
NEIGHBOURS = [(0, 0), (0, 1), (0, 2), (1, 2), (2, 2), (2, 1), (2, 0), (1, 0)]


def descriptor(path, conf_threshold):
    gray = read_gray(path)
    faces = find_faces(gray, conf_threshold)
    if faces:
        x, y, w, h, _ = max(faces, key=lambda f: f[2] * f[3])
        gray = gray[y:y + h, x:x + w]
    g = cv2.resize(gray, (SIZE, SIZE)).astype(np.int16)
    n = SIZE - 2
    centre = g[1:-1, 1:-1]
    code = np.zeros_like(centre)
    for bit, (dy, dx) in enumerate(NEIGHBOURS):
        code |= (g[dy:dy + n, dx:dx + n] >= centre).astype(np.int16) << bit
    s = n // GRID
    return np.concatenate([np.bincount(code[i * s:(i + 1) * s, j * s:(j + 1) * s].ravel(), minlength=256)
                           for i in range(GRID) for j in range(GRID)]).astype(float)


def score(a, b, dis_type):
    if dis_type == 1:
        return 1 - 0.5 * float(np.abs(a / a.sum() - b / b.sum()).sum())
    return float(a @ b / (np.linalg.norm(a) * np.linalg.norm(b)))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--input_json", required=True)
    ap.add_argument("--output_json")
    ap.add_argument("-d", action="store_true")
    args = ap.parse_args()
    with open(args.input_json) as f:
        data = json.load(f)
    conf, dis_type, target = float(data["conf_threshold"]), int(data["dis_type"]), data["target"]
    t = descriptor(target["path"], conf)
    responses = [{"md5": q["md5"], "score": round(score(t, descriptor(q["path"], conf), dis_type), 4), "type": q["type"]}
                 for q in data["query"]]
    out = json.dumps({"success": True, "msg": "Score di %d visi" % len(responses),
                      "target": {k: target[k] for k in ("id", "md5", "type") if k in target}, "responses": responses})
    if args.output_json:
        with open(args.output_json, "w") as f:
            f.write(out)
    if args.d:
        os.remove(args.input_json)
    print(out)


if __name__ == "__main__":
    main()
