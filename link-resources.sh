#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into <target>/aar, puts their classes on the class paths,
# and links their resources with src/main/res and src/main/assets through Debian's aapt2.
# The app's R is the checked-in src/main/java/zddz/smarttravel/R.java: every id it holds is
# kept through --stable-ids, and aapt2's own copy of that class is set aside.
# Usage: link-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
T=$1
FRAMEWORK=$2
BASE=$(cd "$(dirname "$0")" && pwd)
RES="$T/res"
GEN="$T/generated-sources/r"
rm -rf "$RES" "$GEN"
mkdir -p "$RES" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
    done
    return 0
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

flats=()
packages=()
for dir in "$T"/aar/main/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        flat="$RES/$(basename "$dir").flata"
        aapt2 compile --dir "$dir/res" -o "$flat"
        flats+=("$flat")
    fi
done
aapt2 compile --dir "$BASE/src/main/res" -o "$RES/app.flata"

# One line per resource of the checked-in R, e.g. zddz.smarttravel:layout/activity_main = 0x7f0c001e
awk '/static final class/ { type = $5 }
     /public static final int [A-Za-z_0-9]+ = [0-9]+;/ && type != "styleable" {
         v = $7; sub(/;/, "", v); printf "zddz.smarttravel:%s/%s = 0x%08x\n", type, $5, v }' \
    "$BASE/src/main/java/zddz/smarttravel/R.java" > "$RES/stable-ids.txt"

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" \
    --manifest "$BASE/src/main/AndroidManifest.xml" -A "$BASE/src/main/assets" \
    --java "$GEN" --extra-packages "$extra" --auto-add-overlay \
    --stable-ids "$RES/stable-ids.txt" "${flats[@]}" -R "$RES/app.flata"
mv "$GEN/zddz/smarttravel/R.java" "$RES/R.java.aapt2"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=zddz.smarttravel
PROPS
