#!/usr/bin/env bash
# Run by the Maven build (maven-antrun-plugin) in target/: unpacks the AARs that maven-dependency-plugin
# copied into aars/main and aars/test, puts their classes on the main and test class paths, links the
# app's resources with those of the AARs into R classes and a resource apk (aapt), and tells
# Robolectric where that apk and the manifest are.
set -eu
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=()
for kind in main test; do
  out=classes
  if [ "$kind" = test ]; then out=test-classes; fi
  for aar in aars/$kind/*.aar; do
    if [ ! -e "$aar" ]; then continue; fi
    dir=aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out"; fi
    if [ "$kind" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages "$AAR_RES_PACKAGES" \
  -M "$BASEDIR/src/main/AndroidManifest.xml" -S "$BASEDIR/src/main/res" "${res[@]}" \
  -I "$FRAMEWORK_RES" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$BASEDIR/src/main/AndroidManifest.xml" "$PWD/resources.ap_" >test-classes/com/android/tools/test_config.properties
