#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Lays out what the Android build needs on a plain JVM:
#  1. target/app-src: the sources of src/main/java less those named in tools/left-out.txt, plus R.java;
#  2. the classes of every AAR (copied to target/aars and target/aars-all by maven-dependency-plugin)
#     in target/classes (main) or target/test-classes (test only);
#  3. one resource table (target/resources.ap_) and the R classes, made by Debian's aapt from src/main/res,
#     src/main/assets and every AAR's res;
#  4. com/android/tools/test_config.properties, through which Robolectric finds the manifest and resources.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target

# 1. sources (and no classes left from an earlier build of them)
rm -rf "$t/app-src" "$t/classes/ru/norvator"
mkdir -p "$t/app-src"
{ grep -v '^\s*#' tools/left-out.txt || true; } | sed '/^\s*$/d' | sort -u > "$t/left-out.sorted"
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) \
    | comm -23 - "$t/left-out.sorted" | while read -r f; do
    mkdir -p "$t/app-src/$(dirname "$f")"
    ln -s "$base/src/main/java/$f" "$t/app-src/$f"
done

# 2. AAR classes and resources
stamp=$t/aars.stamp
listing=$(ls "$t/aars" "$t/aars-all" | md5sum)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$listing" ]; then
    rm -rf "$t/aar-res" "$t/aar-x"
    mkdir -p "$t/aar-res" "$t/aar-x" "$t/classes" "$t/test-classes"
    : > "$t/aar-packages"
    for aar in "$t"/aars-all/*.aar; do
        name=$(basename "$aar" .aar)
        if [ -f "$t/aars/$name.aar" ]; then dest=$t/classes; else dest=$t/test-classes; fi
        x=$t/aar-x/$name
        mkdir -p "$x"
        unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$x" 2>/dev/null || true
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -s "$jar" ] || continue
            unzip -qq -o "$jar" -x 'module-info.class' 'META-INF/versions/*' -d "$dest" 2>/dev/null || true  # 1: warnings (an empty classes.jar), 11: nothing excluded
        done
        if [ -d "$x/res" ] && [ -s "$x/R.txt" ]; then
            mkdir -p "$t/aar-res/$name"
            cp -r "$x/res" "$t/aar-res/$name/res"
            # aapt 10 reads neither aapt2's <id name="x"/> shorthand nor attributes newer than API 29.
            find "$t/aar-res/$name/res" -name '*.xml' -path '*/values*' -exec \
                sed -i -E 's|<id name="([^"]*)"\s*/>|<item name="\1" type="id"/>|g' {} +
            find "$t/aar-res/$name/res" -name '*.xml' -exec sed -i -E '/android:lStar/d; s/ android:lStar="[^"]*"//g' {} +
            sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1 >> "$t/aar-packages"
        fi
    done
    echo "$listing" > "$stamp"
fi

# 3. resources and R
rm -rf "$t/gen-r"
mkdir -p "$t/gen-r"
args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" -J "$t/gen-r" -F "$t/resources.ap_")
[ -d src/main/res ] && args+=(-S src/main/res)
for r in "$t"/aar-res/*/res; do args+=(-S "$r"); done
[ -d src/main/assets ] && args+=(-A src/main/assets)
args+=(--extra-packages "$(sort -u "$t/aar-packages" | grep -v '^ru\.norvator\.app$' | paste -sd:)")
aapt "${args[@]}"
cp -r "$t/gen-r/." "$t/app-src/"

# 4. Robolectric's view of the app
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ru.norvator.app
EOF
