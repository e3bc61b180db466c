#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to <target>/aar, puts their classes on the
# class paths (main AARs into target/classes, test AARs into target/test-classes), and makes
# R.java for the app and for every library with resources, plus the resource package, with aapt.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(pwd)
gen=$target/generated-sources/r
res_args=()
packages="com.velvitor.ui:com.talmeria.messenger"

unpack() { # <aar> <dir> <classes dir>
    mkdir -p "$2" "$3"
    (cd "$2" && jar xf "$1")
    for j in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$j" ] && (cd "$3" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
    done
    return 0
}

for scope in main test; do
    [ -d "$target/aar/$scope" ] || continue
    classes=$target/classes
    [ $scope = test ] && classes=$target/test-classes
    while read -r aar; do
        dir=$target/aar-unpacked/$scope/$(echo "${aar#$target/aar/$scope/}" | tr '/' '_')
        unpack "$aar" "$dir" "$classes"
        if [ $scope = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            packages="$packages:$pkg"
        fi
    done < <(find "$target/aar/$scope" -name '*.aar' | sort)
done

mkdir -p "$gen"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$packages" -I "$framework" -F "$target/velvitor.ap_"
