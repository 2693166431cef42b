#!/usr/bin/env bash
# Build step run by Maven at generate-sources (pom.xml, exec-maven-plugin):
# unpacks the support library AARs that maven-dependency-plugin copied to target/aars,
# puts their classes on the class path, and compiles the app's res together with theirs
# through aapt, which writes R for every package and the resource package Robolectric reads.
set -euo pipefail

base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aars/unpacked"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aars/unpacked"

res_args=()
packages=()
for scope in main test; do
    [ -d "$target/aars/$scope" ] || continue
    if [ "$scope" = main ]; then classes="$target/classes"; else classes="$target/test-classes"; fi
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aars/unpacked/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            # 11: the jar holds nothing but META-INF (support-v4 is only a bundle of the others).
            unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]
        fi
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -0 ogg \
    -I "$framework" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.cytetix.bestinstrumental
PROPS
