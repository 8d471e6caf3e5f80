#!/usr/bin/env bash
# Build step that Maven can't do for Android: unpack the AARs that maven-dependency-plugin copied,
# put their classes on the class paths, and let Debian's aapt package the resources and write
# every library's R class. Called by maven-antrun-plugin in generate-sources with the project dir.
set -euo pipefail
base=$1
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar"

# unpack DIR CLASSES: every AAR of DIR into its own folder, its jars into CLASSES
unpack() {
  for aar in "$1"/*.aar; do
    local dir="$target/aar/$(basename "$aar" .aar)"
    if [ -d "$dir" ]; then continue; fi
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'; fi
    done
  done
}
unpack "$target/aar-main" "$target/classes"
for aar in "$target"/aar-all/*.aar; do
  if [ ! -f "$target/aar-main/$(basename "$aar")" ]; then cp "$aar" "$target/aar/"; fi
done
unpack "$target/aar" "$target/test-classes"

# aapt v1 reads neither <id name=...> nor the API 31 attribute android:lStar in the AARs' values.
resources=()
packages=dev.fenvabex.scanner
for dir in "$target"/aar/*/; do
  if [ ! -f "$dir/AndroidManifest.xml" ]; then continue; fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
    resources+=(-S "$dir/res")
  fi
done
rm -rf "$target/r" && mkdir -p "$target/r"
aapt package -f -m --auto-add-overlay -I "$framework" -M "$base/src/main/AndroidManifest.xml" \
  -F "$target/app.ap_" -J "$target/r" --extra-packages "$packages" -S "$base/src/main/res" "${resources[@]}"
# The committed R.java is the app's R; the ids aapt gives it are the same (res/values/public.xml).
rm -f "$target/r/dev/fenvabex/scanner/R.java"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=dev.fenvabex.scanner
PROPS
