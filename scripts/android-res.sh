#!/usr/bin/env bash
# Build step (run by pom.xml at generate-sources): puts the AARs' classes on the class path and makes R.java for
# the app and each library package, plus the resource APK that Robolectric reads, with Debian's aapt.
# Usage: scripts/android-res.sh /usr/share/android-framework-res/framework-res.apk
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  # aar/test holds every AAR of the test class path; those also in aar/main are unpacked once.
  case "$aar" in */test/*) [ -e "$t/aar/main/$(basename "$aar")" ] && continue ;; esac
  d="$t/aar/x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  case "$aar" in */test/*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  # META-INF/*.kotlin_module stays: Kotlin finds top-level functions through it.
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # Android 10's aapt: no folders for API 30 and up, no short <id/> form, no android:lStar.
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"[[:space:]]*/>||g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.zenvifen.catpayments$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/app-res.apk"
