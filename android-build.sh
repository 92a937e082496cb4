#!/bin/bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that Maven copied to target/aars, puts each one's classes.jar on the class
# path, makes R and the resource apk with Debian's aapt, and builds the native stand-in of
# libiowaclient from stubs/ with gcc.
# Usage: android-build.sh <target dir> <java home>
set -euo pipefail
cd "$(dirname "$0")"
target=$1
java_home=$2
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
for file in "$target"/aars/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aars/$name"
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && "$java_home/bin/jar" xf "$file")
    # The AARs that Robolectric brings are for the tests: surefire puts their classes.jar on their path
    case $name in androidx.test.*) continue;; esac
    if [ -f "$aar/classes.jar" ]; then (cd "$target/classes" && "$java_home/bin/jar" xf "$aar/classes.jar"); fi
    if [ -d "$aar/res" ]; then res_args+=(-S "$aar/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

gcc -shared -fPIC -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libiowaclient.so" stubs/iowaclient.c
