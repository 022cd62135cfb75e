#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, res/ for aapt)
# and makes R and the linked resources (target/app.ap_) with Debian's aapt.
set -e
target=$1
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
res=(-S "$here/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
# androidx.test (Robolectric's own AARs) serves the tests only
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    [ -f "$aar" ] && unzip -q -o -d "$target/test-classes" "$aar" classes.jar && \
        unzip -q -o "$target/test-classes/classes.jar" -d "$target/test-classes" && rm "$target/test-classes/classes.jar"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$here/src/main/AndroidManifest.xml" "${res[@]}" -A "$here/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/app.ap_"
