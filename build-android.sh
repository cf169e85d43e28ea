#!/usr/bin/env bash
# Usage: build-android.sh <basedir> <builddir>
# Unzips the AARs that Maven copied, puts their classes on the class path
# (androidx.test's on the test class path) and runs aapt over the app's and their resources.
set -euo pipefail
BASE="$1"; OUT="$2"
mkdir -p "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/r"
RES=(); PKGS=()
for f in "$OUT"/aar-files/*.aar; do
  name="$(basename "$f" .aar)"; d="$OUT/aars/$name"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  case "$name" in androidx.test.*) dest="$OUT/test-classes";; *) dest="$OUT/classes";; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qqo "$j" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]; }
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ "$dest" = "$OUT/classes" ]; then
    RES+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -J "$OUT/generated-sources/r" \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$OUT/resources.ap_"
