#!/bin/sh
# Android build steps Maven has no plugin for. Run by Maven in generate-sources, after
# maven-dependency-plugin copied the AARs to <build>/aar/main and <build>/aar/test.
#  - unpacks each AAR and adds its classes.jar (and libs/*.jar) to <build>/classes or <build>/test-classes
#  - compiles the resources of the AARs and of the app with aapt2 and links them into <build>/resources.ap_
#  - generates R.java for the app package and for every AAR package into <build>/generated-sources/r
# Usage: sh scripts/android-res.sh <project dir> <build dir>
set -eu
BASE=$1
OUT=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res (API 29)

if ! command -v aapt2 >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    echo "missing tools: apt-get install -y aapt android-framework-res unzip" >&2
    exit 1
fi

rm -rf "$OUT/res-compiled" "$OUT/generated-sources/r"
mkdir -p "$OUT/res-compiled" "$OUT/generated-sources/r" "$OUT/classes" "$OUT/test-classes"

# add_classes <unpacked aar dir> <class dir>
add_classes() {
    for jar in "$1"/classes.jar "$1"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
}

for aar in "$OUT"/aar/test/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    unzip -q -o "$aar" -d "$dir"
    add_classes "$dir" "$OUT/test-classes"
done

libs=""
packages=""
for aar in "$OUT"/aar/main/*.aar; do
    dir=${aar%.aar}
    name=$(basename "$dir")
    unzip -q -o "$aar" -d "$dir"
    add_classes "$dir" "$OUT/classes"
    # A library with resources gets an R class in the package named by its manifest.
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$pkg"
    fi
    if [ -d "$dir/res" ]; then
        # androidx.core declares android:lStar (API 31), unknown to framework-res API 29.
        # Make it a local attr instead, so R.styleable.ColorStateListItem_android_lStar still exists.
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$dir/res/values/values.xml"
        fi
        aapt2 compile --dir "$dir/res" -o "$OUT/res-compiled/$name.zip"
        libs="$libs -R $OUT/res-compiled/$name.zip"
    fi
done

aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/res-compiled/app.zip"
assets=""
if [ -d "$BASE/src/main/assets" ]; then assets="-A $BASE/src/main/assets"; fi

# Library resources first, the app's last (later -R overlays win).
# shellcheck disable=SC2086
aapt2 link -o "$OUT/resources.ap_" -I "$FRAMEWORK" \
    --manifest "$BASE/src/main/AndroidManifest.xml" \
    --java "$OUT/generated-sources/r" \
    --extra-packages "$packages" \
    --auto-add-overlay --no-version-vectors $assets $libs "$OUT/res-compiled/app.zip"
