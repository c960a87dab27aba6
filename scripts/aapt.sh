#!/usr/bin/env bash
# Compile Android resources with Debian's aapt (apt-get install -y aapt android-framework-res).
# usage: aapt.sh <basedir> <target dir> <framework-res.apk>
# Produces: <target>/generated-sources/r/**/R.java (app + every AAR package with resources)
#           <target>/android-res.apk (binary resources + manifest for Robolectric)
set -euo pipefail
BASE=$1; T=$2; FW=${3:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
# 1. unpack every AAR copied by maven-dependency-plugin (target/aar-files/*.aar -> target/aar/<name>/)
rm -rf "$T/aar"; mkdir -p "$T/aar"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$T/aar/$n"
  (cd "$T/aar/$n" && jar xf "$f")
done
# 2. make AGP/aapt2-style library values readable by aapt 1:
#    <id name="x"/> -> <item type="id" name="x"/>;  <attr format=".." name="android:x"/> -> <attr name="android:x"/>
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
#    forward references "@id/x" (aapt2 accepts, aapt 1 does not) -> "@+id/x" in library layouts/xml
find "$T/aar" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
# 3. aapt: app res first (highest priority), then every library res dir
RES=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aar/*/; do
  d=${d%/}
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  # only libraries that have resources need an R class
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -A "$BASE/src/main/assets" \
  "${RES[@]}" \
  -I "$FW" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/android-res.apk"
echo "aapt: $(( ${#RES[@]} / 2 )) res dirs, R.java for app + ${#PKGS[@]} library packages"
