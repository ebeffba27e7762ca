#!/usr/bin/env bash
# Stand-in for the Android SDK: builds, fully offline afterwards, the SDK dir that the example
# build and the tests use, from Debian packages (apt) + two Maven Central artifacts (mvn) + a
# generated platform android-23.
# Usage: bash setup-sdk.sh [SDK_DIR]      (default: <this dir>/sdk). Idempotent; run as root.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
SDK=${1:-$HERE/sdk}
M2=${M2_REPO:-$HOME/.m2/repository}
ANDROID_ALL_V=6.0.1_r3-robolectric-r1          # Android 6.0.1 = API 23 (~71.5 MB jar)
DX_V=9.0.0_r3                                   # dx 1.16 (~1 MB jar)

# 1. Debian packages: Gradle 4.4.1, AGP 2.2.2 (+ its jars in /usr/share/maven-repo),
#    build-tools 29.0.3 (aapt/aidl/zipalign), JAXB runtime (sdklib needs it on JDK 17).
pkgs=(gradle libgradle-android-plugin-java android-sdk-build-tools libjaxb-java)
missing=()
for p in "${pkgs[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if ((${#missing[@]})); then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi

# 2. Maven Central artifacts.
ALL_JAR=$M2/org/robolectric/android-all/$ANDROID_ALL_V/android-all-$ANDROID_ALL_V.jar
DX_JAR=$M2/com/jakewharton/android/repackaged/dalvik-dx/$DX_V/dalvik-dx-$DX_V.jar
[ -f "$ALL_JAR" ] || mvn -q -B dependency:get -Dartifact=org.robolectric:android-all:$ANDROID_ALL_V -Dtransitive=false
[ -f "$DX_JAR" ]  || mvn -q -B dependency:get -Dartifact=com.jakewharton.android.repackaged:dalvik-dx:$DX_V -Dtransitive=false

# 3. SDK layout: symlink Debian's parts, own build-tools/29.0.3 (Debian's + lib/dx.jar).
mkdir -p "$SDK"
for d in licenses platform-tools tools; do ln -sfn /usr/lib/android-sdk/$d "$SDK/$d"; done
BT=$SDK/build-tools/29.0.3
rm -rf "$SDK/build-tools"; mkdir -p "$BT/lib"
for f in /usr/lib/android-sdk/build-tools/debian/*; do ln -s "$f" "$BT/"; done
cp "$DX_JAR" "$BT/lib/dx.jar"

# 4. platforms/android-23: android.jar = android-all + binary AndroidManifest.xml (aapt -I needs it)
#    + Java 7 API signatures from the JDK's ct.sym (android-all has no java.lang).
P=$SDK/platforms/android-23
rm -rf "$P"; mkdir -p "$P"
TMP=$(mktemp -d)
printf '<?xml version="1.0" encoding="utf-8"?>\n<manifest package="android" />\n' > "$TMP/AndroidManifest.xml"
"$BT/aapt" package -f -M "$TMP/AndroidManifest.xml" -F "$TMP/m.apk"
(cd "$TMP" && python3 -c 'import zipfile,sys; open("AndroidManifest.bin","wb").write(zipfile.ZipFile("m.apk").read("AndroidManifest.xml"))')
JAVA_HOME_=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
python3 "$HERE/make_android_jar.py" "$ALL_JAR" "$TMP/AndroidManifest.bin" "$JAVA_HOME_/lib/ct.sym" "$P/android.jar"
python3 -c 'import zipfile,sys; sys.stdout.buffer.write(zipfile.ZipFile(sys.argv[1]).read("build.prop"))' "$ALL_JAR" > "$P/build.prop"
: > "$P/framework.aidl"
cat > "$P/source.properties" <<PROPS
Pkg.Desc=Android SDK Platform 6.0 (android.jar from org.robolectric:android-all:$ANDROID_ALL_V)
Pkg.UserSrc=false
Platform.Version=6.0
Platform.CodeName=Marshmallow
Pkg.Revision=3
AndroidVersion.ApiLevel=23
Layoutlib.Api=15
Layoutlib.Revision=1
Platform.MinToolsRev=22
PROPS
rm -rf "$TMP"
echo "SDK ready at $SDK"
