#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs that copy-dependencies put in aar/, adds their classes
# to classes/, makes R and resources.ap_ with aapt, and tells Robolectric where they are.
# Arguments: the app's src/main folder, the framework-res.apk that aapt links against.
set -euo pipefail
main=$1
framework=$2
rm -rf aars generated-sources/r
mkdir -p aars classes generated-sources/r test-classes/com/android/tools
res_args=(-S "$main/res")
packages=()
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.fendetor.moeloli.moeand
PROPS
