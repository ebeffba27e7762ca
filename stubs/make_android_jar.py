#!/usr/bin/env python3
"""Part of the Android SDK stand-in (see setup-sdk.sh). Build an SDK-style platforms/android-23/android.jar from:
  - org.robolectric:android-all:6.0.1_r3-robolectric-r1 (Android framework classes + compiled resources.arsc)
  - a binary AndroidManifest.xml (aapt needs one in any -I jar)
  - Java 7 API signatures of java.base/java.logging/java.xml/java.sql taken from the JDK's lib/ct.sym
    (android-all leaves out java.lang and most of libcore), with class-file major version patched to 51.
Entries already in android-all win over ct.sym ones."""
import sys, zipfile, struct

android_all, manifest_bin, ct_sym, out = sys.argv[1:5]
MODULES = {"java.base", "java.logging", "java.xml", "java.sql", "java.prefs"}
RELEASE = "7"

names = set()
with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as zout:
    with zipfile.ZipFile(android_all) as zin:
        for info in zin.infolist():
            if info.filename in names:
                continue
            names.add(info.filename)
            zout.writestr(info, zin.read(info.filename))
    if "AndroidManifest.xml" not in names:
        zout.write(manifest_bin, "AndroidManifest.xml")
        names.add("AndroidManifest.xml")
    added = 0
    with zipfile.ZipFile(ct_sym) as zct:
        for info in zct.infolist():
            parts = info.filename.split("/", 2)
            if len(parts) < 3 or RELEASE not in parts[0] or parts[1] not in MODULES:
                continue
            if not parts[2].endswith(".sig"):
                continue
            name = parts[2][:-4] + ".class"
            if name in names or name == "module-info.class":
                continue
            data = bytearray(zct.read(info.filename))
            assert data[:4] == b"\xca\xfe\xba\xbe", info.filename
            data[4:8] = struct.pack(">HH", 0, 51)
            names.add(name)
            zout.writestr(zipfile.ZipInfo(name, date_time=(2017, 1, 1, 0, 0, 0)), bytes(data), zipfile.ZIP_DEFLATED)
            added += 1
print("wrote", out, "entries:", len(names), "from ct.sym:", added)
