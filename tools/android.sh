#!/usr/bin/env bash
# Does the Android build's part that Maven lacks, run by the pom at generate-sources: unpacks each
# AAR's classes into target/classes and its res into target/aar-res (with the two aapt 2 forms that
# Debian's aapt 1 rejects rewritten), merges Capacitor's and the app's assets, and runs aapt for R
# and the resource apk, then tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar-res" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aar-res" "$target/assets" "$target/generated-sources/r"
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  work=$target/aar-res/$name
  mkdir -p "$work"
  unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    # unzip only cautions (to stderr) about an excluded name that the jar lacks
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null
  done
  if [ -d "$work/res" ]; then
    find "$work/res" -name '*.xml' -exec sed -i \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    resources+=(-S "$work/res")
  fi
  if [ -s "$work/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
  fi
done
cp -r "$capacitor/assets/." "$target/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${resources[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.apk
android_custom_package=id.alun.player
EOF
