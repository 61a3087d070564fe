#!/usr/bin/env bash
# Run by the pom in target/: unpacks the copied AARs, puts their classes into classes/, makes R
# with aapt from src/main/res and their res, and tells Robolectric where the binary resources are.
# Arguments: the project's root, aapt's framework-res.apk.
set -e
root=$1
res=''
packages=''
mkdir -p aar-unpacked
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" $res \
  -I "$2" -J generated-sources/r -F resources.ap_ --extra-packages "${packages#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.gartelio.volunteer\n' \
  "$root/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
