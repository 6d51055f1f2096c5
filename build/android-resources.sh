#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class paths, res for aapt), then has aapt
# build the libraries' R classes and the resource apk that Robolectric reads.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
X=$T/aar/x
rm -rf "$X" "$T/generated-sources/r" "$T/manifest"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/manifest" "$T/assets"
pkgs=()
res=()
activities=""
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  if [[ $aar == */test/* ]]; then
    [ -f "$T/aar/main/$name.aar" ] && continue
    dest=$T/test-classes
  fi
  d=$X/$name
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
  if [[ $aar == */test/* ]]; then
    activities+=$(perl -0ne 'print "$1\n" while /(<activity\b[^>]*\/>|<activity\b.*?<\/activity>)/gs' "$d/AndroidManifest.xml")
  fi
  if [ -d "$d/res" ]; then
    # aapt (Android 10) wants ids in values as items; android:lStar (API 31) is unknown to the
    # API 29 framework, so an attribute no colour file sets stands in for it.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android:fontVariationSettings"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# The app's manifest with the test libraries' activities, so Robolectric can start them.
printf '%s\n' "$activities" > "$T/manifest/activities.xml"
ACT="$T/manifest/activities.xml" perl -0pe 'BEGIN { local $/; open F, "<", $ENV{ACT}; $a = <F> } s#</application>#$a</application>#' \
  src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M "$T/manifest/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --custom-package "${pkgs[0]}" --extra-packages "$extra" --min-sdk-version 26 --target-sdk-version 34
find "$T/generated-sources/r" -name R.java -exec sed -i 's/ColorStateListItem_android_fontVariationSettings/ColorStateListItem_android_lStar/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.quarotia.admin
PROPS
