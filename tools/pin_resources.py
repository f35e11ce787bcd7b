#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource that res/ defines to its number in
com.cydalin.geo.R, so that aapt gives it the id the code was written with.
Run from the project's root after adding resources: python3 tools/pin_resources.py"""
import glob, os, re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/com/cydalin/geo/R.java")


def numbers():
    out, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+) \{", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
        if m and kind != "styleable":
            out[(kind, m.group(1))] = int(m.group(2), 0)
    return out


def defined():
    found = set()
    for path in glob.glob(os.path.join(RES, "*", "*")):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        name = os.path.basename(path).split(".")[0]
        text = open(path, encoding="utf-8", errors="replace").read() if path.endswith(".xml") else ""
        if folder == "values":
            for tag, n in re.findall(r"<(string|color|dimen|style|attr|bool|integer|array|string-array)\s+name=\"([^\"]+)\"", text):
                kind = {"string-array": "array"}.get(tag, tag)
                if not n.startswith("android:"):
                    found.add((kind, n))
            for n in re.findall(r"<item\s+type=\"id\"\s+name=\"([^\"]+)\"", text):
                found.add(("id", n))
        else:
            found.add((folder, name))
        for n in re.findall(r"@\+id/([\w.]+)", text):
            found.add(("id", n))
    return found


def main():
    nums = numbers()
    pins = sorted((k, n, nums[(k, n.replace(".", "_"))]) for k, n in defined()
                  if (k, n.replace(".", "_")) in nums)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by tools/pin_resources.py. -->", "<resources>"]
    lines += ['    <public type="%s" name="%s" id="0x%08x" />' % p for p in pins]
    lines.append("</resources>")
    with open(os.path.join(RES, "values/public.xml"), "w") as f:
        f.write("\n".join(lines) + "\n")
    print("pinned", len(pins))


if __name__ == "__main__":
    main()
