#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin does: puts the classes of every unpacked
# AAR (copied to target/aar by maven-dependency-plugin) on the class path, compiles the app's res with
# the AARs' res into one resource apk with Debian's aapt, writes an R class for each library
# package, and tells Robolectric where the manifest and the resource apk are.
# The app's own R.java is committed; res/values/public.xml keeps its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/res-lib" "$target/r-gen" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/res-lib" "$target/r-gen" "$target/generated-sources/r" \
  "$target/test-classes/com/android/tools"

resources=()
packages=()
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar="$target/aar-unpacked/$name"
  mkdir -p "$aar" && unzip -oq "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then unzip -oq "$aar/classes.jar" -d "$target/classes"; fi
  if [ -d "$aar/res" ]; then
    cp -r "$aar/res" "$target/res-lib/$name"
    resources+=(-S "$target/res-lib/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
# This framework-res (API 29) has no android:lStar, and Debian's aapt reads no <id> without type.
find "$target/res-lib" -name '*.xml' -exec sed -i -e '/name="android:lStar"/d' \
  -e 's/<id name=/<item type="id" name=/g' {} +
# android:dataExtractionRules (API 31) is unknown to this framework-res too; the manifest that
# Robolectric reads keeps it.
sed -e 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"

aapt package -f --auto-add-overlay -M "$target/AndroidManifest.xml" -I "$framework" \
  -S src/main/res "${resources[@]}" -F "$target/resources.ap_" -J "$target/r-gen"

generated=$(find "$target/r-gen" -name R.java | head -n 1)
for package in "${packages[@]}"; do
  folder="$target/generated-sources/r/${package//.//}"
  mkdir -p "$folder"
  sed -e "s/^package .*;/package $package;/" "$generated" > "$folder/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ch.dorvirex.tv.android
EOF
