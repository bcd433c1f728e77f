#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, links the resources with Debian's aapt
# against the framework, and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/aar-test-classes" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" \
    "$target/test-classes/com/android/tools"

unpack() { # aar, classes folder
    local dir=$target/aar-unpacked/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
    done
    echo "$dir"
}

res=()
packages=()
for aar in "$target"/aar/main/*.aar; do
    dir=$(unpack "$aar" "$target/classes")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know the <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    unpack "$aar" "$target/aar-test-classes" > /dev/null
done

first=${packages[0]}
extra=$(printf '%s\n' "${packages[@]:1}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
    --custom-package "$first" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=uni.UNI28348A0
PROPS
