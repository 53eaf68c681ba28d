#!/usr/bin/env bash
# Links the app's resources with Capacitor's and every AAR's through Debian's aapt (API 29 framework),
# writes the libraries' R classes and target/app.ap_ (read by Robolectric), and unpacks the AARs'
# classes for javac. Called by pom.xml: android-resources.sh <target dir> <capacitor src/main dir>
set -euo pipefail
target=$1 capacitor=$2
project=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked gen=$target/generated-sources/aapt
[ -f "$capacitor/AndroidManifest.xml" ] || { echo "Capacitor missing: run npm ci" >&2; exit 1; }
rm -rf "$unpacked" "$gen" && mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

unpack() { # <aar> <unpack dir> <classes dir>
  local dir=$2/$(basename "$1" .aar)
  mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$3"
  done
  return 0
}
for aar in "$target"/aar/*.aar; do unpack "$aar" "$unpacked" "$target/classes"; done
# Robolectric's own AARs (androidx.test) reach the test class path only.
for aar in "$target"/test-aar/*.aar; do unpack "$aar" "$target/test-aar" "$target/test-classes"; done

# aapt1 reads neither aapt2's <id/> shorthand, the API 31 splash items, nor android:lStar (API 31).
find "$unpacked" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 perl -0pi -e '
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<item name="android:windowSplashScreen[^"]*">.*?<\/item>\s*//gs;
  s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g'

args=() packages=com.getcapacitor.android
for dir in "$unpacked"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M "$project/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$project/src/main/res" -S "$capacitor/res" "${args[@]}" -A "$capacitor/assets" \
  -J "$gen" --extra-packages "$packages" -F "$target/app.ap_"
# The committed src/main/java/org/fentera/app/R.java is the app's R.
rm -f "$gen/org/fentera/app/R.java"
