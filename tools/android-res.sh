#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks every AAR dependency listed in
# TARGET/aars.txt, puts its classes into TARGET/classes, and runs Debian's aapt once over the app's
# and the AARs' resources to make R.java (app and library packages) and TARGET/resources.ap_,
# the resource package Robolectric reads.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res=() pkgs=()
for aar in $(grep -o '/[^ ]*\.aar' "$target/aars.txt" | sort -u); do
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir.tmp" && (cd "$dir.tmp" && jar xf "$aar")
        # aapt1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        if [ -d "$dir.tmp/res" ]; then
            find "$dir.tmp/res" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        fi
        for jar in "$dir.tmp"/classes.jar "$dir.tmp"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
        done
        mv "$dir.tmp" "$dir"
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
