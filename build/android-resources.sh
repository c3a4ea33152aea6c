#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (jetifying the android.support ones), puts
# their classes into target/classes, links the app's and the libraries' resources with Debian's
# aapt into target/resources.ap_ and R sources, and tells Robolectric where they are.
# Argument: the class path of the jetifier processor.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
packages=()
resdirs=(-S src/main/res)
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    case "$name" in
        draglistview-*|appintro-*)
            java -cp "$1" build/Jetify.java "$aar" "$T/aar/$name-jetified.aar"
            aar="$T/aar/$name-jetified.aar";;
    esac
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    packages+=("$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$dir/AndroidManifest.xml")")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id> items, formats on android: attrs in a styleable, nor forward @id references
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        resdirs+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resdirs[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.belmeno.tinycast
PROPS
