#!/usr/bin/python3
"""Stand-in for the zoo face detection script (parameter PATH_ZOO_FACE_DETECTION_SCRIPT), run by
FaceZooRestSvlt._detectFaces_POST as: detection.py --input_json IN --output_json OUT

IN is {"conf_threshold": c, "query": [{"md5", "path"}]}. Faces are found with OpenCV's Haar
cascade (opencv-data); a face's confidence is 1 - 1/n, n the number of overlapping detections
that make it, and faces under conf_threshold are dropped. The answer, printed on stdout (which the
servlet parses) and written to OUT, is {"responses": [{"response": {"md5", "faceAnnotations":
[{"fdBoundingPoly": {"vertices": [top-left, top-right, bottom-right, bottom-left]},
"detectionConfidence"}]}}]}. An image that can't be read ends the script with an error and no JSON.
"""
import argparse
import json

import cv2

CASCADE = cv2.CascadeClassifier("/usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml")


def find_faces(gray, conf_threshold):
    """[(x, y, w, h, confidence)] of the faces in an equalized gray image."""
    boxes, counts = CASCADE.detectMultiScale2(gray, 1.1, 1, minSize=(24, 24))
    faces = [(int(x), int(y), int(w), int(h), 1 - 1 / int(n)) for (x, y, w, h), n in zip(boxes, counts)]
    return [f for f in faces if f[4] >= conf_threshold]


def read_gray(path):
    img = cv2.imread(path, cv2.IMREAD_GRAYSCALE)
    if img is None:
        raise SystemExit("immagine non leggibile: " + path)
    return cv2.equalizeHist(img)


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--input_json", required=True)
    ap.add_argument("--output_json")
    args = ap.parse_args()
    with open(args.input_json) as f:
        data = json.load(f)
    responses = []
    for q in data["query"]:
        annotations = []
        for x, y, w, h, conf in find_faces(read_gray(q["path"]), float(data["conf_threshold"])):
            vertices = [{"x": x, "y": y}, {"x": x + w, "y": y}, {"x": x + w, "y": y + h}, {"x": x, "y": y + h}]
            annotations.append({"fdBoundingPoly": {"vertices": vertices}, "detectionConfidence": round(conf, 4)})
        responses.append({"response": {"md5": q["md5"], "faceAnnotations": annotations}})
    out = json.dumps({"responses": responses})
    if args.output_json:
        with open(args.output_json, "w") as f:
            f.write(out)
    print(out)


if __name__ == "__main__":
    main()
