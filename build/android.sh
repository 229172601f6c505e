#!/usr/bin/env bash
# Android build steps Maven has no plug-in for (run by maven-antrun at generate-sources):
# opens every AAR that maven-dependency copied to target/aars, puts its classes on the class
# path (target/classes), packages all resources with Debian's aapt into target/resources.ap_,
# writes the R classes of the library packages, and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -d "$CAP" ] || { echo "missing $CAP: run npm ci first" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$T/aar" "$T/classes"
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  [ "$dir/.done" -nt "$aar" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x "META-INF/*" -d "$T/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt1 refuses <id name="x"/> and the API 31 attribute android:lStar.
    { grep -rlE '<id name=|android:lStar' "$dir/res" || true; } | while read -r f; do
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' "$f"
    done
  fi
  touch "$dir/.done"
done

# Assets: the app's own and Capacitor's bridge script.
rm -rf "$T/assets" && mkdir -p "$T/assets"
cp -r "$CAP/assets/." "$T/assets/"
cp -r src/main/assets/. "$T/assets/"

res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for dir in "$T"/aar/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

# aapt's framework (API 29) has no foregroundServiceType specialUse (API 34): aapt gets a copy
# without it; Robolectric reads the manifest itself.
mkdir -p "$T/aapt"
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"

gen=$T/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -I "$FRAMEWORK" "${res[@]}" -A "$T/assets" \
  -J "$gen" -F "$T/resources.ap_" --extra-packages "$packages"
# The committed R.java stays the app's R (its ids are fixed by res/values/public.xml).
rm -f "$gen/com/brivetra/dowen/R.java"
# The lStar attribute dropped above: AppCompat still reads this index.
sed -i -E 's#^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' \
  "$gen/androidx/core/R.java"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.brivetra.dowen
PROPS
