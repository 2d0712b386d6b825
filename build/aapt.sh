#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class paths, resources for aapt), compiles
# res/ and the manifest with Debian's aapt into target/resources.ap_, writes the library R
# classes (the app's own R.java is hand-written and stays), and tells Robolectric where it all is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/assets"
res_args=(-S src/main/res)
packages=()
for scope in main test; do
    [ "$scope" = main ] && out="$T/classes" || out="$T/test-classes"
    for aar in "$T"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$T/aar-x/$scope/$name"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # Attributes newer than the API 29 framework that aapt links against.
            { grep -rlE 'android:(lStar|fontVariationSettings|ttcIndex)' "$dir/res" || true; } | xargs -r sed -i -E \
                -e '/<attr name="android:(lStar|fontVariationSettings|ttcIndex)"/d' \
                -e 's/ android:(lStar|fontVariationSettings|ttcIndex)="[^"]*"//g'
            # Resources for API levels above the framework's 29 name what it lacks.
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
            # aapt1 knows neither <id> tags nor <macro>s, nor formats on android: attributes,
            # and wants ids that a layout names before it declares them created there.
            python3 - "$dir/res" <<'PY'
import os, re, sys
files = [os.path.join(d, f) for d, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
        macros[name] = value
for f in files:
    s = open(f, encoding='utf-8').read()
    t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
    t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
    t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
    t = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item format="fraction" name="\1" type="dimen">\2</item>', t)
    if os.sep + 'layout' in f:
        t = t.replace('"@id/', '"@+id/')
    if t != s:
        open(f, 'w', encoding='utf-8').write(t)
PY
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
    --extra-packages "$extra" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
rm -f "$T/generated-sources/aapt/io/zalbevo/gremotecontrol/R.java"
here=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$T/resources.ap_
android_merged_assets=$here/$T/assets
android_custom_package=io.zalbevo.gremotecontrol
PROPS
