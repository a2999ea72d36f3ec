#!/usr/bin/env bash
# Unpacks the AARs and the apklib copied by maven-dependency-plugin, then runs Debian's aapt over the
# app's res and the libraries' res: R for the app and for each library that reads its own R.
# Usage: aapt.sh AARS EXPLODED GEN CLASSES TARGET
set -e
aars=$1 exploded=$2 gen=$3 classes=$4 target=$5
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$exploded" "$gen" "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$exploded/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -x 'META-INF/*' -d "$classes" || [ $? = 11 ]
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for apklib in "$aars"/*.apklib; do
    [ -f "$apklib" ] || continue
    dir=$exploded/viewpagerindicator
    [ -d "$dir" ] || unzip -qo "$apklib" -d "$dir"
    res+=(-S "$dir/res")
    packages+=(com.viewpagerindicator)
done
extra=$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lorronex.habit
PROPS
