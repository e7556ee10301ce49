#!/usr/bin/env bash
# Unzips the AARs that Maven copied to $1/aars, puts their classes on the class path
# ($1/aar-jars), makes R and the resource package with Debian's aapt, and writes the
# properties through which Robolectric finds them.
set -euo pipefail
target=$1
framework=$2
base=$(pwd)
rm -rf "$target/aar" "$target/aar-jars"
mkdir -p "$target/aar" "$target/aar-jars" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$target/aar-jars/$name.jar"
  if [ -d "$dir/libs" ]; then
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && cp "$lib" "$target/aar-jars/$name-$(basename "$lib")"; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" \
  -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cn.valvatro.cdam
PROPS
