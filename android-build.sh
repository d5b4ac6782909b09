#!/bin/sh
# Run by pom.xml with the main AARs and the test AARs, each list one argument. Maven puts no AAR on
# a class path: unpack each into target/classes (or test-classes), make R classes and resources.ap_
# with aapt, compile the billing AIDL, and tell Robolectric where the manifest and apk are.
set -e
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/generated-sources/aidl"
i=0 RES= PKGS=
unpack() {
    i=$((i + 1)); d=$T/aar/$i
    unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
}
for a in $1; do
    unpack "$a" "$T/classes"
    if [ -d "$d/res" ]; then
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
for a in $2; do unpack "$a" "$T/test-classes"; done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml $RES --extra-packages "${PKGS#:}" \
    -F "$T/resources.ap_" -J "$T/generated-sources/r"
find "$T/generated-sources/r" -name Manifest.java -delete
aidl -Isrc/main/aidl -o"$T/generated-sources/aidl" src/main/aidl/com/android/vending/billing/IInAppBillingService.aidl
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
