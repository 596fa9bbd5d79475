#!/usr/bin/env bash
# Build step (run by Maven): unpacks the AARs that Maven copied to $1, puts their classes into
# $2/classes and makes R for the app and for every library package, plus the resource package
# $2/resources.ap_ that Robolectric reads.
set -euo pipefail
aars=$(readlink -f "$1")
target=$(readlink -f "$2")
base=$(cd "$(dirname "$0")" && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r"
res=()
packages=()
for aar in "$aars"/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
