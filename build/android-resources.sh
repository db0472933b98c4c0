#!/bin/sh
# Prepares the Android parts that Maven can't: takes classes.jar (and libs/*.jar) out of every AAR,
# merges the AARs' resources with the app's through Debian's aapt, which writes R.java for the app
# and for every library package with one set of ids, and the resource table (resources.ap_) that
# Robolectric loads. Called by pom.xml in generate-sources.
#   $1 folder with the AARs   $2 target folder   $3 manifest   $4 app res folder
set -e
deps=$1; out=$2; manifest=$3; appres=$4
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar-jars" "$out/aar-res" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args="-S $appres"; packages=""
for aar in "$deps"/*.aar; do
  name=$(basename "$aar" .aar)
  jar="$out/aar-jars/$name.jar"
  if [ ! -f "$jar" ] || [ "$aar" -nt "$jar" ]; then
    unzip -p "$aar" classes.jar > "$jar"
    if unzip -l "$aar" 'libs/*.jar' >/dev/null 2>&1; then unzip -o -q -j "$aar" 'libs/*.jar' -d "$out/aar-jars/$name.libs"; fi
    rm -rf "$out/aar-res/$name" && mkdir -p "$out/aar-res/$name"
    unzip -o -q "$aar" 'res/*' AndroidManifest.xml R.txt -d "$out/aar-res/$name" 2>/dev/null || true
    # aapt (v1) knows neither <id .../> nor attributes newer than Debian's framework (API 29)
    [ -d "$out/aar-res/$name/res" ] && find "$out/aar-res/$name/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"[[:space:]]*/>##g' {} +
  fi
  [ -d "$out/aar-res/$name/res" ] && res_args="$res_args -S $out/aar-res/$name/res"
  if [ -s "$out/aar-res/$name/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/aar-res/$name/AndroidManifest.xml" | head -n 1)"
  fi
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M "$manifest" $res_args -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "${packages#:}"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$manifest")
android_resource_apk=$(realpath "$out/resources.ap_")
android_custom_package=me.norderio.fenvinia
PROPS
