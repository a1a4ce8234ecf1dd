#!/bin/sh
# Android resources for a plain Maven build, using Debian's aapt (package "aapt").
# Run by exec-maven-plugin in generate-sources:  sh android-res.sh <project.basedir> <project.build.directory>
#  1. unpack the AARs that maven-dependency-plugin copied to target/aar-files
#  2. put each AAR's classes.jar content into target/classes (Maven never puts an .aar on a class path)
#  3. aapt: app res + every AAR's res -> target/resources.ap_ (with manifest and assets),
#     and R.java for the app package plus every library package that has resources
#  4. write com/android/tools/test_config.properties so Robolectric finds manifest + resource apk
set -eu
BASE=$1
OUT=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # package android-framework-res (API 29)

rm -rf "$OUT/aar" "$OUT/generated-sources/r"
mkdir -p "$OUT/aar" "$OUT/generated-sources/r" "$OUT/classes" "$OUT/test-classes/com/android/tools"
RES=""
LIBPKGS=""
for f in "$OUT"/aar-files/*.aar; do
  d="$OUT/aar/$(basename "$f" .aar)"
  mkdir -p "$d"
  (cd "$d" && jar xf "$f" AndroidManifest.xml R.txt classes.jar res)
  if [ -f "$d/classes.jar" ]; then
    (cd "$OUT/classes" && jar xf "$d/classes.jar")
  fi
  if [ -d "$d/res" ]; then
    # aapt (v1) does not understand the <id name="..."/> shorthand used by lifecycle/savedstate AARs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
    RES="$RES -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    # library code refers to <its package>.R, which the AAR does not ship
    LIBPKGS="$LIBPKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" $RES \
  -A "$BASE/src/main/assets" \
  --extra-packages "${LIBPKGS#:}" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_"

# Read by org.robolectric.RobolectricTestRunner / DefaultManifestFactory (Robolectric 4.18.1).
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
PROPS
