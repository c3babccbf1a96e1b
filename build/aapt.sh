#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path, links the app's, Capacitor's and every library's resources
# with Debian's aapt and writes the R classes and the resource APK that Robolectric reads.
# Usage: build/aapt.sh <Capacitor's src/main folder>
set -euo pipefail
cap=$1
out=target/aar/unpacked
rm -rf "$out" target/assets target/generated-sources/aapt
mkdir -p "$out" target/assets target/generated-sources/aapt target/classes target/test-classes

res=(-S src/main/res -S "$cap/res")
packages=()
for aar in target/aar/main/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not take the short form <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in target/aar/test/*.aar; do
    dir=$out/test-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/test-classes
done

# aapt takes one assets folder: Capacitor's native-bridge.js beside the app's own assets.
cp -r "$cap/assets/." src/main/assets/. target/assets/
packages_list=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A target/assets \
    -J target/generated-sources/aapt \
    --custom-package com.getcapacitor.android \
    --extra-packages "$packages_list" \
    -F target/jota.ap_
