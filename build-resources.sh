#!/usr/bin/env bash
# Called by the build (pom.xml) with the folder the AARs were copied to and the framework-res.apk
# to link against: unpacks each AAR, puts its classes into target/classes, links every res folder
# with the app's through Debian's aapt into R classes and the resource apk Robolectric loads.
set -euo pipefail
aars=$1
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res=() packages=""
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads no bare <id name="x"/> (lifecycle-runtime has one).
        sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values/values.xml 2>/dev/null || true
        res+=(-S "$dir/res")
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M src/main/AndroidManifest.xml \
    -I "$2" -S src/main/res "${res[@]}" -J target/generated-sources/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.company.didi\n' \
    "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
