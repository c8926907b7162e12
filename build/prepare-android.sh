#!/bin/bash
# Android build steps Maven has no plugin for: unpack the AARs that copy-dependencies put in
# target/aar (classes to target/classes, res/ to aapt), run Debian's aapt once for R and once per
# program for its resource package, and write Robolectric's test_config.properties per program.
# Robolectric's own test AARs go to target/aar-test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$PWD/src/main/AndroidManifest.xml
mkdir -p $T/classes $T/aar-test-classes $T/aar-unpacked $T/generated-sources/r src/main/assets

res_args=()
packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in $T/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    dir=$T/aar-unpacked/test-$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/aar-test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
assets=$T/assets
rm -rf $assets && mkdir -p $assets && cp -r src/main/assets/. $assets/
# pdf.js for the PDF reader's page (assets/pdf): npm pdfjs-dist, pinned by build/pdfjs/package-lock.json
[ -d build/pdfjs/node_modules/pdfjs-dist ] || (cd build/pdfjs && npm ci --ignore-scripts --no-audit --no-fund >/dev/null)
pdfjs=build/pdfjs/node_modules/pdfjs-dist/legacy/build
cp $pdfjs/pdf.min.js $pdfjs/pdf.worker.min.js $assets/pdf/

package() { # $1 = program, then aapt's extra arguments; src/<program>/res, if any, goes over src/main/res
    local program=$1; shift
    local own=(); [ -d src/$program/res ] && own=(-S src/$program/res)
    aapt package -f --auto-add-overlay -M "$MANIFEST" -I $FRAMEWORK \
        "${own[@]}" -S src/main/res "${res_args[@]}" -A $assets --extra-packages "$extra" "$@" \
        -F $T/resources-$program.ap_
    local conf=$T/config-$program/com/android/tools
    mkdir -p $conf
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalnotor.acr.android\n' \
        "$MANIFEST" "$PWD/$T/resources-$program.ap_" > $conf/test_config.properties
}
package comic -m -J $T/generated-sources/r
package epub --rename-manifest-package com.jalnotor.acr.android.zoran
