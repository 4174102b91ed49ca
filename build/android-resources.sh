#!/usr/bin/env bash
# Does what the Android Gradle plugin would do for this Maven build: unpacks the AARs onto the
# class paths, runs Debian's aapt for R.java and the resource APK that Robolectric reads, and
# writes Robolectric's test_config.properties.
set -euo pipefail
base="$1"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
aars="$target/aars"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" \
    "$target/generated-test-resources/com/android/tools"

unpack() { # $1: aar file, $2: class folder
    local name dir
    name=$(basename "$1" .aar)
    dir="$aars/$name"
    [ -d "$dir" ] && return 0
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$dir/res/values" ]; then
        for f in "$dir"/res/values*/*.xml; do
            sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                -e '/<attr name="android:lStar"\s*\/>/d' "$f"
        done
    fi
    return 0
}

for aar in "$target"/aar-files/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-files/test/*.aar; do
    [ -f "$target/aar-files/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
rm -rf "$target/classes/module-info.class" "$target/classes/META-INF/versions" \
    "$target/test-classes/module-info.class" "$target/test-classes/META-INF/versions"

res_args=() packages=()
for aar in "$target"/aar-files/main/*.aar; do
    dir="$aars/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2 || true)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
assets="$base/src/main/assets"
mkdir -p "$assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$assets" -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/app-resources.ap_"

# aapt v1 knows no android:lStar (API 31); give the styleable index the value of the app's own lStar.
find "$target/generated-sources/r" -name R.java | while read -r r; do
    value=$(grep -o 'int ColorStateListItem_lStar=[0-9]*' "$r" | cut -d= -f2 || true)
    if [ -n "$value" ] && ! grep -q 'ColorStateListItem_android_lStar' "$r"; then
        sed -i "s|\(public static final int ColorStateListItem_lStar=$value;\)|\1\n        public static final int ColorStateListItem_android_lStar=$value;|" "$r"
    fi
done

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app-resources.ap_
android_merged_assets=$assets
android_custom_package=com.garbevia.bestring
PROPS
