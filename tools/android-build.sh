#!/bin/bash
# Unpacks the support library AARs that Maven copied into target/aar*, puts their classes on the
# class path (target/classes, target/test-classes), and runs Debian's aapt over the app's and the
# AARs' resources: R.java (final ids) and the resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/classes $out/test-classes $out/generated-sources/r $out/test-classes/com/android/tools
res=()
packages=()
for aar in $out/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in $out/aar-test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J $out/generated-sources/r -F $out/resources.ap_
base=$(pwd)
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cloud.torviria.ahmadajmi
PROPS
